// Stand-in for the Baidu Map SDK (not served as a jar that runs here): a change of centre and/or zoom.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {
	private final LatLng mTarget;
	private final float mZoom;

	MapStatusUpdate(LatLng target, float zoom) {
		mTarget = target;
		mZoom = zoom;
	}

	MapStatus apply(MapStatus status) {
		return new MapStatus(mTarget != null ? mTarget : status.target,
				Float.isNaN(mZoom) ? status.zoom : mZoom);
	}
}
