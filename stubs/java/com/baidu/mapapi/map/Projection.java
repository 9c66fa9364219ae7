// Stand-in for the Baidu Map SDK (not served as a jar that runs here): turns points of the map into view pixels (Web Mercator, 256 px tiles).
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {
	private final MapStatus mStatus;
	private final int mWidth;
	private final int mHeight;

	Projection(MapStatus status, int width, int height) {
		mStatus = status;
		mWidth = width;
		mHeight = height;
	}

	public Point toScreenLocation(LatLng latLng) {
		double size = worldSize(mStatus.zoom);
		double x = worldX(latLng.longitude, size) - worldX(mStatus.target.longitude, size) + mWidth / 2.0;
		double y = worldY(latLng.latitude, size) - worldY(mStatus.target.latitude, size) + mHeight / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	/** The point that lies dx, dy pixels from the centre. */
	LatLng fromCentreOffset(float dx, float dy) {
		double size = worldSize(mStatus.zoom);
		double x = worldX(mStatus.target.longitude, size) + dx;
		double y = worldY(mStatus.target.latitude, size) + dy;
		double lng = x / size * 360.0 - 180.0;
		lng = ((lng + 540.0) % 360.0) - 180.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
		return new LatLng(lat, lng);
	}

	/** How many metres one pixel spans at the centre. */
	double metresPerPixel() {
		return 40075016.686 * Math.cos(Math.toRadians(mStatus.target.latitude)) / worldSize(mStatus.zoom);
	}

	private static double worldSize(float zoom) {
		return 256.0 * Math.pow(2, zoom);
	}

	private static double worldX(double longitude, double size) {
		return (longitude + 180.0) / 360.0 * size;
	}

	private static double worldY(double latitude, double size) {
		double lat = Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude)));
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * size;
	}
}
