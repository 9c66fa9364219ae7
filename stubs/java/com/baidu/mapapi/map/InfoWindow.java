// Stand-in for the Baidu Map SDK (not served as a jar that runs here): a picture shown above a point of the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {
	final BitmapDescriptor mBitmap;
	final LatLng mPosition;
	final int mYOffset;

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick();
	}

	/** yOffset is in screen pixels; a negative value lifts the window further above the point. */
	public InfoWindow(BitmapDescriptor bitmap, LatLng position, int yOffset,
			OnInfoWindowClickListener listener) {
		// In this stub the listener is ignored, so a tap on the window reaches nothing; the Baidu
		// SDK calls it when the window is tapped.
		mBitmap = bitmap;
		mPosition = position;
		mYOffset = yOffset;
	}
}
