// Stand-in for the Baidu Map SDK (not served as a jar that runs here): options an overlay is built from.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
	abstract Overlay newOverlay(BaiduMap map);
}
