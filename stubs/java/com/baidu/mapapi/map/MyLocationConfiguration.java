// Stand-in for the Baidu Map SDK (not served as a jar that runs here): how my location is drawn.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {
	final BitmapDescriptor mCustomMarker;

	public enum LocationMode {
		NORMAL
	}

	public MyLocationConfiguration(LocationMode mode, boolean enableDirection,
			BitmapDescriptor customMarker) {
		// In this stub the mode and enableDirection are ignored, unlike in the Baidu SDK.
		mCustomMarker = customMarker;
	}
}
