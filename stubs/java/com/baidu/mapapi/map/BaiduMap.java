// Stand-in for the Baidu Map SDK (not served as a jar that runs here): the state of one map view (status, overlays, info window, my location) and its listeners.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

public class BaiduMap {
	private static final int MIN_HIT = 24;

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMyLocationClickListener {
		boolean onMyLocationClick();
	}

	private final MapView mView;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<Overlay> mOverlays = new CopyOnWriteArrayList<Overlay>();
	private volatile MapStatus mStatus = new MapStatus(new LatLng(0, 0), 12f);
	private volatile InfoWindow mInfoWindow;
	private volatile boolean mMyLocationEnabled;
	private volatile MyLocationData mMyLocationData;
	private volatile MyLocationConfiguration mMyLocationConfiguration;
	private OnMapStatusChangeListener mStatusListener;
	private OnMarkerClickListener mMarkerClickListener;
	private OnMyLocationClickListener mMyLocationClickListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	BaiduMap(MapView view) {
		mView = view;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.newOverlay(this);
		mOverlays.add(overlay);
		mView.postInvalidate();
		return overlay;
	}

	void removeOverlay(Overlay overlay) {
		mOverlays.remove(overlay);
		mView.postInvalidate();
	}

	/** Removes every overlay and the info window. */
	public void clear() {
		mOverlays.clear();
		mInfoWindow = null;
		mView.postInvalidate();
	}

	public void showInfoWindow(InfoWindow infoWindow) {
		mInfoWindow = infoWindow;
		mView.postInvalidate();
	}

	public void hideInfoWindow() {
		mInfoWindow = null;
		mView.postInvalidate();
	}

	public void setMapStatus(MapStatusUpdate update) {
		changeStatus(update.apply(mStatus), true);
	}

	/**
	 * In this stub the map jumps to the new status at once, while the Baidu SDK animates the move.
	 */
	public void animateMapStatus(MapStatusUpdate update) {
		changeStatus(update.apply(mStatus), true);
	}

	public Projection getProjection() {
		return new Projection(mStatus, mView.getWidth(), mView.getHeight());
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
		mView.postInvalidate();
	}

	public void setMyLocationData(MyLocationData data) {
		mMyLocationData = data;
		mView.postInvalidate();
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		mMyLocationConfiguration = configuration;
		mView.postInvalidate();
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		mStatusListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public void setOnMyLocationClickListener(OnMyLocationClickListener listener) {
		mMyLocationClickListener = listener;
	}

	/**
	 * Sets the status and tells the listener on the main looper: start, change and finish at once
	 * for a whole change, only change for each step of a drag (see dragStart/dragEnd).
	 */
	private void changeStatus(final MapStatus status, final boolean whole) {
		mStatus = status;
		mView.postInvalidate();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				OnMapStatusChangeListener l = mStatusListener;
				if (l != null) {
					if (whole) {
						l.onMapStatusChangeStart(status);
					}
					l.onMapStatusChange(status);
					if (whole) {
						l.onMapStatusChangeFinish(status);
					}
				}
			}
		});
	}

	void dragStart() {
		if (mStatusListener != null) {
			mStatusListener.onMapStatusChangeStart(mStatus);
		}
	}

	void dragBy(float dx, float dy) {
		LatLng target = getProjection().fromCentreOffset(-dx, -dy);
		changeStatus(new MapStatus(target, mStatus.zoom), false);
	}

	void dragEnd() {
		final MapStatus status = mStatus;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mStatusListener != null) {
					mStatusListener.onMapStatusChangeFinish(status);
				}
			}
		});
	}

	/** A tap at x, y of the view: the top marker there is clicked, else my location if it is there. */
	void tap(float x, float y) {
		Context context = mView.getContext();
		Projection projection = getProjection();
		List<Marker> markers = sortedMarkers();
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			Point p = projection.toScreenLocation(marker.getPosition());
			Bitmap b = marker.mIcon != null ? marker.mIcon.getBitmap(context) : null;
			int w = Math.max(MIN_HIT, b != null ? b.getWidth() : 0);
			int h = Math.max(MIN_HIT, b != null ? b.getHeight() : 0);
			if (Math.abs(x - p.x) <= w / 2 && y <= p.y && y >= p.y - h) {
				if (mMarkerClickListener != null) {
					mMarkerClickListener.onMarkerClick(marker);
				}
				return;
			}
		}
		MyLocationData data = mMyLocationData;
		if (mMyLocationEnabled && data != null) {
			Point p = projection.toScreenLocation(new LatLng(data.latitude, data.longitude));
			Bitmap b = myLocationIcon(context);
			int w = Math.max(MIN_HIT, b != null ? b.getWidth() : 0);
			int h = Math.max(MIN_HIT, b != null ? b.getHeight() : 0);
			if (Math.abs(x - p.x) <= w / 2 && Math.abs(y - p.y) <= h / 2
					&& mMyLocationClickListener != null) {
				mMyLocationClickListener.onMyLocationClick();
			}
		}
	}

	/** Draws markers (icon bottom at the point), my location (icon centred, accuracy circle) and the info window. */
	void draw(Canvas canvas) {
		Context context = mView.getContext();
		Projection projection = getProjection();
		for (Marker marker : sortedMarkers()) {
			Point p = projection.toScreenLocation(marker.getPosition());
			Bitmap b = marker.mIcon != null ? marker.mIcon.getBitmap(context) : null;
			if (b != null && !b.isRecycled()) {
				canvas.drawBitmap(b, p.x - b.getWidth() / 2, p.y - b.getHeight(), null);
			} else {
				mPaint.setColor(0xFFE53935);
				canvas.drawCircle(p.x, p.y - MIN_HIT / 2, MIN_HIT / 2, mPaint);
			}
		}
		MyLocationData data = mMyLocationData;
		if (mMyLocationEnabled && data != null) {
			Point p = projection.toScreenLocation(new LatLng(data.latitude, data.longitude));
			mPaint.setColor(0x331E88E5);
			canvas.drawCircle(p.x, p.y, (float) (data.accuracy / projection.metresPerPixel()), mPaint);
			Bitmap b = myLocationIcon(context);
			if (b != null && !b.isRecycled()) {
				canvas.drawBitmap(b, p.x - b.getWidth() / 2, p.y - b.getHeight() / 2, null);
			} else {
				mPaint.setColor(0xFF1E88E5);
				canvas.drawCircle(p.x, p.y, MIN_HIT / 3, mPaint);
			}
		}
		InfoWindow window = mInfoWindow;
		if (window != null) {
			Point p = projection.toScreenLocation(window.mPosition);
			Bitmap b = window.mBitmap.getBitmap(context);
			if (b != null && !b.isRecycled()) {
				canvas.drawBitmap(b, p.x - b.getWidth() / 2, p.y + window.mYOffset - b.getHeight(), null);
			}
		}
	}

	private Bitmap myLocationIcon(Context context) {
		MyLocationConfiguration configuration = mMyLocationConfiguration;
		if (configuration == null || configuration.mCustomMarker == null) {
			return null;
		}
		return configuration.mCustomMarker.getBitmap(context);
	}

	private List<Marker> sortedMarkers() {
		List<Marker> markers = new ArrayList<Marker>();
		for (Overlay overlay : mOverlays) {
			if (overlay instanceof Marker) {
				markers.add((Marker) overlay);
			}
		}
		Collections.sort(markers, new Comparator<Marker>() {
			@Override
			public int compare(Marker a, Marker b) {
				return a.mZIndex < b.mZIndex ? -1 : (a.mZIndex == b.mZIndex ? 0 : 1);
			}
		});
		return markers;
	}
}
