// Stand-in for the Baidu Map SDK (not served as a jar that runs here): an icon placed at a point of the map.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
	private final LatLng mPosition;
	final BitmapDescriptor mIcon;
	final int mZIndex;
	private Bundle mExtraInfo;

	Marker(BaiduMap map, LatLng position, BitmapDescriptor icon, int zIndex) {
		super(map);
		mPosition = position;
		mIcon = icon;
		mZIndex = zIndex;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public Bundle getExtraInfo() {
		return mExtraInfo;
	}

	public void setExtraInfo(Bundle extraInfo) {
		mExtraInfo = extraInfo;
	}
}
