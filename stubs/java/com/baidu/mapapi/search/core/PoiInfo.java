// Stand-in for the Baidu Map SDK (not served as a jar that runs here): a named place.
package com.baidu.mapapi.search.core;

public class PoiInfo {
	public String name;
}
