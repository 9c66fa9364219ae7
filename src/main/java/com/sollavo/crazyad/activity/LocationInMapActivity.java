/*
 * Shows one position on a Baidu map. show() checks the coordinates and launches the screen with
 * lat, lon, name and address as string extras. onCreate reads the extras back, builds the view,
 * zooms to level 14 and calls initOverlay, which drops a marker, centres on it and, when a name is
 * given, shows a label window above it. The map view's lifecycle calls are forwarded from
 * onResume, onPause and onDestroy, and the marker bitmap is released on destroy.
 */
package com.sollavo.crazyad.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.utils.Utils;
import com.sollavo.crazyad.widget.HeaderBar;
import com.sollavo.crazyad.widget.MyLocationLabel;

public class LocationInMapActivity extends BaseActivity {
	private HeaderBar mHeaderBar;
	private BaiduMap mBaiduMap;
	private MapView mMapView;
	private String lat;
	private String lon;
	private String name;
	private String address;
	/**
	 * Marker icon, loaded when the activity instance is built and recycled in onDestroy, so each
	 * instance owns its own descriptor.
	 */
	BitmapDescriptor bd = BitmapDescriptorFactory
			.fromResource(R.drawable.merchant_in_map);
	private MyLocationLabel mMyLocationLabel;

	/**
	 * Hides every direct ImageView child of the map view, whatever it shows; INVISIBLE keeps the
	 * space those children occupied.
	 */
	private void hideBaiduMapLogo(MapView mapView) {
		int count = mapView.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = mapView.getChildAt(i);
			if ((child instanceof ImageView)) {
				child.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void initView() {
		mMyLocationLabel = new MyLocationLabel(this);
		mHeaderBar = (HeaderBar) findViewById(R.id.header_bar);
		mHeaderBar.setLeftButtonOnClickedListener(listener, -1);
		mMapView = (MapView) findViewById(R.id.bmapsView);
		hideBaiduMapLogo(mMapView);
		// The title comes from the name extra, so onCreate must read the extras before calling
		// initView.
		mHeaderBar.setTitle(name);

	}

	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_btn:
				finish();
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_right_out);
				break;
			default:
				break;
			}
		}
	};

	public static void show(Activity activity, String lat, String lon,
			String name, String address) {
		// Only blank coordinates are rejected here; initOverlay parses them with Double.valueOf,
		// so callers must pass decimal strings such as "31.23" or the new screen throws
		// NumberFormatException.
		if (Utils.isBlankString(lat) || Utils.isBlankString(lon))
			return;
		Intent mIntent;
		mIntent = new Intent();
		mIntent.setClass(activity, LocationInMapActivity.class);
		mIntent.putExtra("lat", lat);
		mIntent.putExtra("lon", lon);
		mIntent.putExtra("name", name);
		mIntent.putExtra("address", address);
		activity.startActivity(mIntent);
		activity.overridePendingTransition(R.anim.slide_left_in,
				R.anim.slide_left_out);
	}

	public void initOverlay() {
		LatLng llA = new LatLng(Double.valueOf(lat), Double.valueOf(lon));
		MarkerOptions aOption = new MarkerOptions().position(llA).icon(bd)
				.zIndex(9).draggable(true);

		mBaiduMap.addOverlay(aOption);

		LatLng latLng = new LatLng(Double.valueOf(lat), Double.valueOf(lon));
		MapStatusUpdate msuA = MapStatusUpdateFactory.newLatLng(latLng);
		mBaiduMap.setMapStatus(msuA);
		// The label window is added only for a non-blank name; the address line is optional, and
		// the label view is turned into a bitmap anchored at the marker position.
		if (Utils.isNotBlankString(name)) {
			mMyLocationLabel.setTitle(name);
			if (Utils.isNotBlankString(address)) {
				mMyLocationLabel.setAddress(address);
			} 
			InfoWindow mInfoWindow = new InfoWindow(
					BitmapDescriptorFactory.fromView(mMyLocationLabel), latLng,
					-47, null);
			mBaiduMap.showInfoWindow(mInfoWindow);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		lat = intent.getStringExtra("lat");
		lon = intent.getStringExtra("lon");
		name = intent.getStringExtra("name");
		address = intent.getStringExtra("address");
		setContentView(R.layout.ad_postion_map);
		initView();
		mMapView = (MapView) findViewById(R.id.bmapsView);
		mBaiduMap = mMapView.getMap();
		// Zoom is set before initOverlay runs, and the centring update there changes only the
		// position, so the marker ends up in the middle at level 14.
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(14.0f);
		mBaiduMap.setMapStatus(msu);
		initOverlay();
	}

	@Override
	protected void onDestroy() {
		// The map view is destroyed before the superclass, and the icon is recycled last, so bd
		// must not be used after this point.
		mMapView.onDestroy();
		super.onDestroy();
		bd.recycle();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}
}
