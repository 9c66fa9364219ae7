// Stand-in for the Baidu Map SDK (not served as a jar that runs here): something drawn on the map.
package com.baidu.mapapi.map;

public abstract class Overlay {
	final BaiduMap mMap;

	Overlay(BaiduMap map) {
		mMap = map;
	}

	public void remove() {
		mMap.removeOverlay(this);
	}
}
