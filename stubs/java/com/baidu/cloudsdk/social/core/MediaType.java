// Stand-in for the Baidu social share SDK (not served as a jar that runs here): share targets the app names.
package com.baidu.cloudsdk.social.core;

public enum MediaType {
	BAIDU, SINAWEIBO
}
