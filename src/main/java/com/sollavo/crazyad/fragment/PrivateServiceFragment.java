/*
 * Shows a Baidu map centred on the user, labels their position with a reverse-geocoded address,
 * and draws nearby points fetched from a cloud query as tappable markers. A LocationClient
 * delivers a fix every 1000 ms to MyLocationListenner, which hands it to
 * updateLoactionOverlayIfNeeded. That method throttles work by distance: it reverse-geocodes again
 * after a move of more than 50 m, and it uploads the user's own point and re-queries nearby points
 * after a move of more than 500 m. Tapping a marker opens a popup whose button leads to a courier
 * detail screen. The header button and the reserve button lead to order screens, and only when the
 * user is already logged in. The client is started in initMap and onResume, stopped in onPause,
 * and released in onDestroy.
 */
package com.sollavo.crazyad.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.sollavo.crazyad.BaseHandler;
import com.sollavo.crazyad.CrazyAdApplication;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.activity.CourierDetailActivity;
import com.sollavo.crazyad.activity.LoginActivity;
import com.sollavo.crazyad.activity.MyPrivateOrdersActivity;
import com.sollavo.crazyad.activity.SendReserveActivity;
import com.sollavo.crazyad.lbs.LBSCloudUtil;
import com.sollavo.crazyad.lbs.PoiModel;
import com.sollavo.crazyad.model.BaiduPushInfo;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.utils.DisplayUtil;
import com.sollavo.crazyad.utils.SharePreferenceUtil;
import com.sollavo.crazyad.utils.Utils;
import com.sollavo.crazyad.widget.HeaderBar;
import com.sollavo.crazyad.widget.MyLocationLabel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateServiceFragment extends BaseFragment {

    /**
     * A 30dp "new" badge added to the header bar; onResume shows it when the stored unread order
     * count is above zero, and opening the orders screen hides it.
     */
    private ImageView mNewView;
    private InfoWindow mMyLocationInfoWindow;
    /**
     * Models behind the markers now on the map; the "index" in each marker's extra bundle is a
     * position in this list.
     */
    private List<PoiModel> mPoiModels;
    /**
     * Markers currently on the map; drawMerchants removes them all before it adds a new batch.
     */
    private List<Marker> mMarkers;

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.right_btn:
                    // The action runs only when loginIfNeed returns false; a true result stops it
                    // here.
                    if (!LoginActivity.loginIfNeed(activity, activity)) {
                        startActivity(activity, MyPrivateOrdersActivity.class, null);
                        mNewView.setVisibility(View.GONE);
                        // The badge is hidden and the stored count is cleared together, so
                        // onResume does not show the badge again when the user comes back.
                        SharePreferenceUtil.clearUnreadOrdersNum(context);
                    }
                    break;
                case R.id.reserve_button:
                    if (!LoginActivity.loginIfNeed(activity, activity)) {
                        Intent intent = new Intent();
                        intent.setClass(context, SendReserveActivity.class);
                        startActivity(intent);
                        // This local shadows the activity field; getActivity() can return null
                        // once the fragment is detached, hence the check.
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.overridePendingTransition(R.anim.slide_up, R.anim.do_not_slid);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void initData() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onEnter() {

    }

    @Override
    public void onLeave() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // mView must be inflated before the findViewById calls below and before initMap, which
        // reads the map view from it.
        mView = inflater.inflate(R.layout.fragment_private_service, container, false);
        HeaderBar headerBar = (HeaderBar) findViewById(R.id.header_bar);
        headerBar.setRightButtonOnClickedListener(listener, R.drawable.my_order_btn);
        View reservation = findViewById(R.id.reserve_button);
        reservation.setOnClickListener(listener);
        mLocationBtn = (Button) findViewById(R.id.location_button);
        mLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mLastUpdateMyLatLng stays null until the first fix is processed, so the button
                // does nothing before that.
                if (mBaiduMap != null && mLastUpdateMyLatLng != null) {
                    // Tells onMapStatusChangeFinish that this pan came from the button, so the
                    // button stays hidden; any other map movement makes it visible again.
                    locationBtnClicked = true;
                    mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(mLastUpdateMyLatLng));
                    mLocationBtn.setVisibility(View.INVISIBLE);
                }
            }
        });
        // new order view
        mNewView = new ImageView(context);
        mNewView.setImageResource(R.drawable.label_new_yellow);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(context, 30.0f), DisplayUtil.dip2px(context, 30.0f));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.setMargins(0, 0, DisplayUtil.dip2px(context, 2.0f), 0);
        headerBar.addView(mNewView, params);
        // map
        mMyLocationLabel = new MyLocationLabel(context);
        initMap();

        return mView;
    }

    private BaiduMap.OnMyLocationClickListener onMyLocationClickListener = new BaiduMap.OnMyLocationClickListener() {
        @Override
        public boolean onMyLocationClick() {
            // Each tap on the location icon toggles the label, using isMyLocationInfoWindowShown
            // to track its state.
            if (isMyLocationInfoWindowShown) {
                hideMyLocationInfoWindow();
            } else {
                showMyLocationInfoWindow();
            }
            return false;
        }
    };

    private void hideMyLocationInfoWindow() {
        mBaiduMap.hideInfoWindow();
        isMyLocationInfoWindowShown = false;
    }

    /**
     * mMyLocationInfoWindow is null until the first reverse-geocode result sets it; any exception
     * is printed and the shown flag is left unchanged.
     */
    private void showMyLocationInfoWindow() {
        try {
            mBaiduMap.showInfoWindow(mMyLocationInfoWindow);
            isMyLocationInfoWindowShown = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private PopupWindow popWindowMenu;

    private void showMarkerPopMenu(Marker marker) {
        // The index was written by drawMerchants and selects the matching model in mPoiModels.
        int index = marker.getExtraInfo().getInt("index");
        final PoiModel model = mPoiModels.get(index);
        View layout = LayoutInflater.from(context).inflate(R.layout.courier_pop_menu, null, false);
        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText(model.getTitle());
        TextView distance = (TextView) layout.findViewById(R.id.distance);
        distance.setText(context.getResources().getString(R.string.distance, model.getDistance()));
        // The popup is focusable, and the transparent background drawable lets a touch outside the
        // popup dismiss it.
        popWindowMenu = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        ColorDrawable drawable = new ColorDrawable(Color.TRANSPARENT);
        popWindowMenu.setBackgroundDrawable(drawable);
        layout.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popWindowMenu.dismiss();
                if (!LoginActivity.loginIfNeed(activity, activity)) {
                    Intent intent = new Intent();
                    intent.setClass(activity, CourierDetailActivity.class);
                    intent.putExtra("courier_id", model.getUser_id());
                    startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                }
            }
        });
        // The popup is not laid out yet, so it is measured with UNSPECIFIED specs to get its
        // natural width for centring.
        layout.measure(View.MeasureSpec.makeMeasureSpec(
                0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
        int popupWidth = layout.getMeasuredWidth();
        android.graphics.Point point = mBaiduMap.getProjection().toScreenLocation(marker.getPosition());
        // Centres the popup over the marker's screen point and places it 32 px higher; for
        // example, a marker at x=540 with a popup 300 px wide gives a left edge of 390.
        popWindowMenu.showAtLocation(mMapView, Gravity.NO_GRAVITY,
                point.x - popupWidth / 2, point.y - 32);
    }

    // location module
    public class MyLocationListenner implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Fixes that arrive while there is no map view are ignored.
            if (location == null || mMapView == null)
                return;

            // Accuracy comes from the fix radius, and direction is fixed at 100.
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    .direction(100).latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            mBaiduMap.setMyLocationData(locData);
            LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
            // Only the first fix pans the camera; later fixes leave the user's own panning alone.
            if (isFirstLoc) {
                isFirstLoc = false;
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(point);
                mBaiduMap.animateMapStatus(u);
            }
            updateLoactionOverlayIfNeeded(location, point);
        }

        @Override
        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    /**
     * Registered with the location client in initMap and unregistered in onDestroy.
     */
    public MyLocationListenner myListener = new MyLocationListenner();

    private LocationClient mLocClient;

    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private MyLocationLabel mMyLocationLabel;
    private Button mLocationBtn;
    private GeoCoder mSearch = null;
    // 第一次定位
    boolean isFirstLoc = true;
    private boolean locationBtnClicked = false;
    /**
     * Tracks whether the location label is shown, so a tap on the location icon can toggle it.
     */
    private boolean isMyLocationInfoWindowShown = false;

    private void initMap() {
        mPoiModels = new ArrayList<>();
        mMarkers = new ArrayList<>();
        mMapView = (MapView) mView.findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        // hide logo and zoom controls
        hideBaiduMapLogoAndZoomControls(mMapView);

        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                // This consumes the flag set by the location button, so only that pan keeps the
                // button hidden.
                if (locationBtnClicked) {
                    locationBtnClicked = false;
                } else {
                    mLocationBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            /**
             * 地图 Marker 覆盖物点击事件监听函数
             * @param marker 被点击的 marker
             */
            @Override
            public boolean onMarkerClick(Marker marker) {
                showMarkerPopMenu(marker);
                return false;
            }
        });

        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {

            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                // A non-empty POI list is required because the first POI's name is the preferred
                // label text.
                if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR
                        && result.getPoiList() != null && result.getPoiList().size() > 0) {
                    ReverseGeoCodeResult.AddressComponent addressDetail = result.getAddressDetail();
                    if (addressDetail!=null && !TextUtils.isEmpty(addressDetail.city)) {
                        // City names longer than two characters have "市" removed, and
                        // two-character names are kept whole; for example, a three-character name
                        // ending in "市" becomes two characters.
                        CrazyAdApplication.sMyLocationCity = addressDetail.city.length() > 2
                                ? addressDetail.city.replace("市", "") : addressDetail.city;
                    }
                    // The label text falls back in order: first POI name, then street, then the
                    // full address.
                    String myLocationDetail = result.getPoiList().get(0).name;
                    if (TextUtils.isEmpty(myLocationDetail)) {
                        myLocationDetail = addressDetail != null ? addressDetail.street : null;
                        // if my street failed to get, then get my address
                        if (TextUtils.isEmpty(myLocationDetail)) {
                            myLocationDetail = result.getAddress();
                        }
                    }
                    // Push info gets the full address when there is one, otherwise the same text
                    // shown on the label.
                    if (result.getAddress() != null) {
                        BaiduPushInfo.getInstance().setMyAddress(result.getAddress());
                    } else {
                        BaiduPushInfo.getInstance().setMyAddress(myLocationDetail);
                    }
                    mMyLocationLabel.setTitle(context.getResources().getString(R.string.my_location, myLocationDetail));
                    mMyLocationLabel.setAddress(result.getAddress());

                    // The label is drawn into a bitmap at the geocoded location, with a y offset
                    // of -47, and shown at once.
                    mMyLocationInfoWindow = new InfoWindow(BitmapDescriptorFactory
                            .fromView(mMyLocationLabel), result.getLocation(), -47, null);
                    showMyLocationInfoWindow();
                }
            }
        });

        // general setting
        // open my location from the very beginning, automatic
        mBaiduMap.setMyLocationEnabled(true);
        // my location icon
        mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
                MyLocationConfiguration.LocationMode.NORMAL, true, BitmapDescriptorFactory
                .fromResource(R.drawable.icon_geo)));
        // default zoom level
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(16);
        // Zoom is set to 16 before any fix arrives; the first fix only pans and keeps this zoom.
        mBaiduMap.setMapStatus(msu);
        // my location click listener
        mBaiduMap.setOnMyLocationClickListener(onMyLocationClickListener);

        mLocClient = new LocationClient(activity);
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        // A fix is requested every 1000 ms; each one runs onReceiveLocation and the distance
        // checks.
        option.setScanSpan(1000);
        mLocClient.setLocOption(option);
        mLocClient.start();
    }

    /**
     * Point of the last nearby query, or null before the first one; a new query runs when the user
     * is more than 500 m from it.
     */
    private LatLng mLastUpdateMerchantLatLng = null;
    /**
     * Point of the last reverse geocode, or null before the first fix.
     */
    private LatLng mLastUpdateMyLatLng = null;

    private void updateLoactionOverlayIfNeeded(BDLocation location, LatLng point) {
        // On the first fix both points are still null; the update calls set them to this point, so
        // the distances below are 0 and nothing repeats. Example: a later fix 60 m away only
        // reverse-geocodes, while one 600 m away also uploads the POI and re-queries nearby
        // points.
        if (mLastUpdateMyLatLng == null) {
            updateMyPositionOverlay(point);
            updatePoi(location);
        }
        if (mLastUpdateMerchantLatLng == null) {
            updateMerchantPositionOverlay(point);
        }
        // A successful nearby query also resets mLastUpdateMyLatLng, to the query point, so this
        // distance can be measured from there.
        double myDistance = DistanceUtil.getDistance(mLastUpdateMyLatLng, point);
        if (myDistance > 50) {
            updateMyPositionOverlay(point);
            // if distance changed more than 500m, update poi
            if (myDistance > 500) {
                updatePoi(location);
            }
        }
        double merchantDistance = DistanceUtil.getDistance(mLastUpdateMerchantLatLng, point);
        if (merchantDistance > 500) {
            updateMerchantPositionOverlay(point);
        }
    }

    /**
     * Reverse geocoding is asynchronous, but the point is recorded at once so that the next fix
     * measures from here.
     */
    private void updateMyPositionOverlay(LatLng point) {
        drawMyself(point);
        mLastUpdateMyLatLng = point;
        BaiduPushInfo.getInstance().setMyLatLng(point);
    }

    private void updateMerchantPositionOverlay(LatLng point) {
        // Searches a 5000 m radius and asks for at most 30 results.
        queryAndDrawMerchantsNearby(point, 5000, 30);
        // Recorded before the response arrives, so a failed query is not retried until the user
        // moves another 500 m.
        mLastUpdateMerchantLatLng = point;
    }

    /**
     * 隐藏百度 Mapview logo 和缩放按钮
     *
     * @param mapView
     */
    private void hideBaiduMapLogoAndZoomControls(MapView mapView) {
        // Every ImageView and ZoomControls child of the map view is made invisible; other children
        // are left as they are.
        int count = mapView.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = mapView.getChildAt(i);
            if (child instanceof ImageView || child instanceof ZoomControls) {
                child.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The handler is bound to this fragment but does not act on any message.
     */
    Handler handler = new BaseHandler<PrivateServiceFragment>(this) {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * 查询周围指定 top 商家
     *
     * @param distance 范围单位：米
     * @param top      前n个
     */
    private void queryAndDrawMerchantsNearby(final LatLng point, int distance, int top) {
        // Markers are redrawn only when the request succeeds, the JSON status is 0 and "contents"
        // parses to a non-empty list; otherwise the old markers stay.
        LBSCloudUtil.queryNearby("90158", point, distance, top, new LBSCloudUtil.OnHttpResponseListener() {
            @Override
            public void onResponse(boolean success, String rsp) {
                if (success) {
                    List<PoiModel> models = null;
                    try {
                        JSONObject json = new JSONObject(rsp);
                        int status = json.getInt("status");
                        if (status == 0) {
                            models = PoiModel.getModelListByJson("contents", json);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (models != null && models.size() > 0) {
                        // Reverse-geocodes the query point again, which refreshes the label and
                        // resets mLastUpdateMyLatLng.
                        updateMyPositionOverlay(point);
                        drawMerchants(models);
                    }
                }
            }
        });
    }

    private void drawMyself(LatLng point) {
        mSearch.reverseGeoCode(new ReverseGeoCodeOption()
                .location(point));
    }

    private void drawMerchants(List<PoiModel> list) {
        BitmapDescriptor bmMerchant = BitmapDescriptorFactory
                .fromResource(R.drawable.merchant_in_map);
        mPoiModels.clear();
        // Removal is posted with no delay before the delayed additions below, so old markers are
        // cleared before any new one appears.
        mMapView.post(new Runnable() {
            @Override
            public void run() {
                for (Marker marker : mMarkers
                        ) {
                    marker.remove();
                }
                mMarkers.clear();
            }
        });
        for (int i = 0; i < list.size(); i++) {
            final PoiModel model = list.get(i);
            double[] lonAndLat = model.getLocation();
            // Location is read as [longitude, latitude]; entries without exactly two values get no
            // marker and no entry in mPoiModels.
            if (lonAndLat.length == 2) {
                LatLng ll = new LatLng(lonAndLat[1], lonAndLat[0]);
                final OverlayOptions ooMerchant = new MarkerOptions().position(ll)
                        .icon(bmMerchant).perspective(false).zIndex(i);
                final Bundle bundle = new Bundle();
                // The stored index is the model's position in mPoiModels; showMarkerPopMenu
                // reads it back to pick from there.
                bundle.putInt("index", mPoiModels.size());
                mPoiModels.add(model);
                // Markers appear one by one, 150 ms apart by list position; for example, i=2 is
                // added after 300 ms, and skipped entries still use up their slot of time.
                mMapView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The posted runnable runs on the UI thread, where the overlay is added
                        // and tracked for removal on the next redraw.
                        Marker marker = (Marker) mBaiduMap.addOverlay(ooMerchant);
                        marker.setExtraInfo(bundle);
                        mMarkers.add(marker);
                    }
                }, i * 150);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The client is stopped and its listener unregistered before the map is destroyed, so no
        // fix reaches a destroyed map.
        mLocClient.stop();
        mLocClient.unRegisterLocationListener(myListener);
        // 关闭定位图层
        mBaiduMap.setMyLocationEnabled(false);
        mSearch.destroy();
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // The badge is re-evaluated from the stored count each time the fragment resumes.
        if (SharePreferenceUtil.getUnreadOrdersNum(context) > 0) {
            mNewView.setVisibility(View.VISIBLE);
        } else {
            mNewView.setVisibility(View.GONE);
        }
        // Re-enables the location layer and restarts the client that onPause stopped.
        mBaiduMap.setMyLocationEnabled(true);
        mLocClient.start();
        super.onResume();
    }

    @Override
    public void onPause() {
        mLocClient.stop();
        // 关闭定位图层
        mBaiduMap.setMyLocationEnabled(false);
        super.onPause();
    }

    @Override
    public void onLogin() {

    }

    @Override
    public void onLogout() {

    }

    /**
     * The location is always stored in push info, but it is uploaded only when logged in, tagged
     * with the code name, or with the code when the code name is blank.
     */
    private void updatePoi(BDLocation location) {
        BaiduPushInfo.getInstance().setBDLocation(location);
        if (PersonalInfoModel.sPerson.isAlreadyLogin()) {
            LBSCloudUtil.updatePoi("90145", PersonalInfoModel.sPerson.getId(),
                    Utils.isBlankString(PersonalInfoModel.sPerson.getCodeName()) ?
                            PersonalInfoModel.sPerson.getCode() : PersonalInfoModel.sPerson.getCodeName(),
                    location);
        }
    }
}
