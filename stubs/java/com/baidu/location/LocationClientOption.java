// Stand-in for the Baidu Location SDK (not served as a jar that runs here): how the client locates.
package com.baidu.location;

public class LocationClientOption {
	boolean mOpenGps;
	int mScanSpan;

	public void setOpenGps(boolean openGps) {
		mOpenGps = openGps;
	}

	/** Kept for the callers; fixes are reported in the platform's coordinates as they come. */
	public void setCoorType(String coorType) {
	}

	/** Milliseconds between reports; below 1000 the client reports once. */
	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}
}
