// Stand-in for the Baidu social share SDK (not served as a jar that runs here): a failed share (the stand-in never fails).
package com.baidu.cloudsdk;

public class BaiduException extends Exception {
	private static final long serialVersionUID = 1L;
}
