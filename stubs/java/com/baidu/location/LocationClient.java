// Stand-in for the Baidu Location SDK (not served as a jar that runs here): reports the device position from Android's LocationManager to its listeners on the main looper.
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LocationClient {
	private static final String TAG = "LocationClient";

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;
	private boolean mReported;
	private Location mLatest;

	private final LocationListener mUpdates = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			mLatest = location;
			if (mStarted && !mReported && mOption.mScanSpan < 1000) {
				report();
			}
		}
	};

	/** Reports the newest fix, then again every scan span while started. */
	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			if (!mStarted) {
				return;
			}
			if (mOption.mScanSpan >= 1000) {
				report();
				mHandler.postDelayed(this, mOption.mScanSpan);
			} else if (!mReported) {
				report();
			}
		}
	};

	public LocationClient(Context context) {
		mContext = context.getApplicationContext();
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		mReported = false;
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = manager.getAllProviders();
		String[] wanted = mOption.mOpenGps
				? new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER }
				: new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER };
		for (String provider : wanted) {
			if (!providers.contains(provider)) {
				continue;
			}
			try {
				Location last = manager.getLastKnownLocation(provider);
				if (last != null && (mLatest == null || last.getTime() > mLatest.getTime())) {
					mLatest = last;
				}
				manager.requestLocationUpdates(provider, Math.max(0, mOption.mScanSpan), 0, mUpdates,
						Looper.getMainLooper());
			} catch (SecurityException e) {
				Log.w(TAG, "no location permission for " + provider, e);
			}
		}
		mHandler.post(mTick);
	}

	public void stop() {
		if (!mStarted) {
			return;
		}
		mStarted = false;
		mHandler.removeCallbacks(mTick);
		((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mUpdates);
	}

	private void report() {
		Location location = mLatest;
		if (location == null) {
			return;
		}
		mReported = true;
		// Platform coordinates (WGS-84) pass through unconverted and no address is ever filled,
		// whereas the SDK converts to the set coordinate type and can add an address.
		BDLocation bdLocation = new BDLocation(location.getLatitude(), location.getLongitude(),
				location.getAccuracy(), null);
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
			listener.onReceiveLocation(bdLocation);
		}
	}
}
