// Stand-in for the Baidu Map SDK (not served as a jar that runs here): reverse geocoding through android.location.Geocoder, falling back to the coordinates as the address text.
package com.baidu.mapapi.search.geocode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

public class GeoCoder {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener mListener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		mListener = listener;
	}

	/** The result goes to the listener on the main looper. */
	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		final LatLng point = option.mLocation;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ReverseGeoCodeResult result = describe(point);
				if (mListener != null) {
					mListener.onGetReverseGeoCodeResult(result);
				}
			}
		});
		return true;
	}

	/** Drops the listener and any result not yet delivered. */
	public void destroy() {
		mListener = null;
		mHandler.removeCallbacksAndMessages(null);
	}

	private static ReverseGeoCodeResult describe(LatLng point) {
		ReverseGeoCodeResult.AddressComponent detail = new ReverseGeoCodeResult.AddressComponent();
		PoiInfo poi = new PoiInfo();
		String address = null;
		Context context = SDKInitializer.getContext();
		if (context != null && Geocoder.isPresent()) {
			try {
				List<Address> found = new Geocoder(context).getFromLocation(point.latitude,
						point.longitude, 1);
				if (found != null && !found.isEmpty()) {
					Address a = found.get(0);
					detail.city = a.getLocality();
					detail.street = a.getThoroughfare();
					poi.name = a.getFeatureName();
					address = a.getAddressLine(0);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// In this stub a failed or empty lookup still gives a result with NO_ERROR, with the
		// coordinates as the address; the Baidu SDK reports an error when a search fails.
		if (address == null) {
			address = String.format(Locale.US, "%.6f, %.6f", point.latitude, point.longitude);
		}
		List<PoiInfo> poiList = new ArrayList<PoiInfo>();
		poiList.add(poi);
		return new ReverseGeoCodeResult(point, address, detail, poiList);
	}
}
