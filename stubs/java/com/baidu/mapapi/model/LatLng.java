// Stand-in for the Baidu Map SDK (not served as a jar that runs here): a geographic point in degrees.
package com.baidu.mapapi.model;

public class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
