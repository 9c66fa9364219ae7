/*
 * Shows a tracked user's cloud-stored position and this device's own position on a Baidu map.
 * onCreate reads user_id and user_name, then initView sets the header and initMap wires the map,
 * geocoder and a LocationClient reporting every second. Device fixes move through
 * updateLoactionOverlayIfNeeded and updateMyPositionOverlay to a reverse geocode, whose result
 * builds and shows the "my location" info window. Between onResume and onPause, a Timer runs
 * timerTask every 30 seconds. It fetches the user's POI list and redraws the merchant marker when
 * it moves more than 50 m. The last drawn positions and latest PoiModel are shared by both paths.
 */
package com.sollavo.crazyad.lbs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapStatusChangeListener;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BaiduMap.OnMyLocationClickListener;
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
import com.baidu.mapapi.map.MyLocationConfiguration.LocationMode;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult.ERRORNO;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult.AddressComponent;
import com.baidu.mapapi.utils.DistanceUtil;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.activity.BaseActivity;
import com.sollavo.crazyad.lbs.LBSCloudUtil.OnHttpResponseListener;
import com.sollavo.crazyad.model.BaiduPushInfo;
import com.sollavo.crazyad.utils.Utils;
import com.sollavo.crazyad.widget.HeaderBar;
import com.sollavo.crazyad.widget.MyLocationLabel;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在地图上实时显示指定用户的位置以及我的位置
 */
public class RealtimeLocationInMapActivity extends BaseActivity
{

    // 定位相关
    private LocationClient mLocClient;

    /**
     * Reverse geocoder; drawMyself only issues the request, and the info window is built in its
     * result listener.
     */
    private GeoCoder mSearch;

    private Button mLocationBtn;

    /**
     * Set just before the location button's own animation so the next map-status-finish callback
     * does not re-show the button.
     */
    private boolean locationBtnClicked = false;

    /**
     * Reusable view rendered into a bitmap for each new info window, so it is updated in place
     * rather than recreated.
     */
    private MyLocationLabel mMyLocationLabel;

    private InfoWindow mMyLocationInfoWindow;

    private MyLocationListenner myListener = new MyLocationListenner();

    private BaiduMap mBaiduMap;

    private MapView mMapView;

    private PopupWindow popWindowMenu;

    private HeaderBar mHeaderBar;

    /**
     * Id of the tracked user, taken from the user_id extra and used for every POI poll.
     */
    private String mUserId;

    /**
     * Polling body, never scheduled itself: onResume wraps it in a fresh TimerTask each time so
     * this instance can keep being reused.
     */
    private TimerTask timerTask;

    /**
     * Most recent first POI from a successful poll; showMarkerPopMenu reads its title and address.
     */
    private PoiModel mModel;

    /**
     * Receives device fixes from mLocClient and always feeds them to the map's location layer. It
     * redraws the labelled overlay only from the second fix on, and only after enough movement.
     */
    public class MyLocationListenner implements BDLocationListener
    {

        @Override
        public void onReceiveLocation(BDLocation location)
        {
            // map view 销毁后不在处理新接收的位置
            if (location == null || mMapView == null)
                return;
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    // 方向信息，顺时针0-360
                    .direction(100).latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            // Updating location data moves the built-in location icon on every fix, independent of
            // the 50 m threshold used for the info window.
            mBaiduMap.setMyLocationData(locData);
            LatLng ll = new LatLng(location.getLatitude(),
                    location.getLongitude());
            // The first fix only sets location data; the info window first appears on the second
            // fix (about one second later with the 1000 ms scan span).
            if (isFirstLoc)
            {
                isFirstLoc = false;
            }
            else
                // 如果超过误差范围则更新标注物信息
                updateLoactionOverlayIfNeeded(location, ll);
        }

        @Override
        public void onReceivePoi(BDLocation poiLocation)
        {
        }
    }

    /**
     * Cleared by the first fix and never reset, so only the very first fix is skipped.
     */
    boolean isFirstLoc = true;// 是否首次定位

    private Timer timer;

    /**
     * Single icon shared by every merchant marker; it is recycled in onDestroy.
     */
    BitmapDescriptor bd = BitmapDescriptorFactory
            .fromResource(R.drawable.merchant_in_map);

    /**
     * 点击我的位置标注物监听器
     */
    private OnMyLocationClickListener onMyLocationClickListener = new OnMyLocationClickListener()
    {

        @Override
        public boolean onMyLocationClick()
        {
            // Tapping the location icon toggles the info window, using the flag kept by show/hide
            // rather than querying the map.
            if (isMyLocationInfoWindowShown)
            {
                // hide showing info window
                hideMyLocationInfoWindow();
            }
            else
            {
                // show info windw
                showMyLocationInfoWindow();
            }
            // Returning false does not mark the click as consumed.
            return false;
        }
    };

    private boolean isMyLocationInfoWindowShown = false;

    /**
     * Position last sent to updateMyPositionOverlay; it is both the 50 m comparison base and the
     * location button's target. It stays null until the second device fix.
     */
    private LatLng mLastUpdateMyLatLng = null;

    /**
     * Position of the currently drawn merchant marker; null means none drawn yet, which makes the
     * next poll also center the map on it.
     */
    private LatLng mLastUpdateMerchantLatLng = null;

    /**
     * 显示商用户标注物
     * 
     * @param merchantLatLng
     *            标注物坐标
     */
    private void drawMerchant(final LatLng merchantLatLng)
    {
        // 构建MarkerOption，用于在地图上添加Marker
        final OverlayOptions option = new MarkerOptions().position(
                merchantLatLng).icon(bd).perspective(false).zIndex(0);
        // Poll responses arrive on a worker thread, so the overlay is added through the map view's
        // message queue.
        mMapView.post(new Runnable()
        {

            @Override
            public void run()
            {
                // 在地图上添加Marker，并显示
                mBaiduMap.addOverlay(option);
            }
        });

    }

    /**
     * 显示我的位置标注物
     * 
     * @param myLocationLatLng
     *            我的位置坐标
     */
    private void drawMyself(final LatLng myLocationLatLng)
    {
        // Nothing is drawn synchronously; the info window appears only if
        // onGetReverseGeoCodeResult gets a non-empty POI list.
        mSearch.reverseGeoCode(
                new ReverseGeoCodeOption().location(myLocationLatLng));
    }

    /**
     * Header left-button handler: finishes with the reverse slide animation that mirrors show().
     */
    View.OnClickListener listener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.left_btn:
                    finish();
                    overridePendingTransition(R.anim.slide_right_in,
                            R.anim.slide_right_out);
                    break;
            }
        }
    };

    /**
     * Hides every ImageView directly under the map view; INVISIBLE keeps their layout space.
     */
    private void hideBaiduMapLogo(MapView mapView)
    {
        // 去除百度logo
        int count = mapView.getChildCount();
        for (int i = 0; i < count; i++)
        {
            View child = mapView.getChildAt(i);
            if (child instanceof ImageView)
                child.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Keeps the toggle flag in sync with the map; both must change together or onMyLocationClick
     * would invert.
     */
    private void hideMyLocationInfoWindow()
    {
        mBaiduMap.hideInfoWindow();
        isMyLocationInfoWindowShown = false;
    }

    private void initMap()
    {
        // Looks up the same view initView already assigned, so initMap also works if called on its
        // own.
        mMapView = (MapView) findViewById(R.id.bmapsView);
        mBaiduMap = mMapView.getMap();
        // 设置地图缩放级别
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(14.0f);
        mBaiduMap.setMapStatus(msu);
        mLocationBtn = (Button) findViewById(R.id.location_button);
        mLocationBtn.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The button does nothing until a device position has been drawn once.
                if (mBaiduMap != null && mLastUpdateMyLatLng != null)
                {
                    locationBtnClicked = true;
                    mBaiduMap.animateMapStatus(MapStatusUpdateFactory
                            .newLatLng(mLastUpdateMyLatLng));
                    mLocationBtn.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Any pan or zoom finished by the user re-shows the location button; the one caused by the
        // button itself is skipped once via locationBtnClicked.
        mBaiduMap
                .setOnMapStatusChangeListener(new OnMapStatusChangeListener()
                {

                    @Override
                    public void onMapStatusChange(MapStatus arg0)
                    {

                    }

                    @Override
                    public void onMapStatusChangeFinish(MapStatus arg0)
                    {
                        // 如果是定位按钮自动执行的则不显示定位按钮
                        if (locationBtnClicked)
                        {
                            locationBtnClicked = false;
                        }
                        // 否则显示出来
                        else
                        {
                            mLocationBtn.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onMapStatusChangeStart(MapStatus arg0)
                    {

                    }
                });

        timerTask = new TimerTask()
        {

            @Override
            public void run()
            {

                // Polls a fixed geotable id for mUserId's POIs; the listener runs on
                // LBSCloudUtil's worker thread.
                LBSCloudUtil.getPoi("90158", mUserId,
                        new OnHttpResponseListener()
                        {

                            @Override
                            public void onResponse(boolean success,
                                    String response)
                            {
                                // mMapView is set to null in onDestroy, so late responses after
                                // teardown are dropped.
                                if (success && mMapView != null)
                                {
                                    JSONObject obj = null;
                                    try
                                    {
                                        obj = new JSONObject(response);
                                        int status = obj.getInt("status");
                                        if (status == 0) // 成功
                                        {
                                            List<PoiModel> poistList = PoiModel
                                                    .getModelListByJson("pois",
                                                            obj);
                                            PoiModel model = null;
                                            if (poistList != null
                                                    && poistList.size() > 0)
                                            {
                                                // Only the first POI in the list is treated as the
                                                // tracked user's position.
                                                model = poistList.get(0);
                                                mModel = model;
                                                double[] latlng = model
                                                        .getLocation();
                                                // The array is read longitude first, so latlng[1]
                                                // becomes latitude. For example, [116.4, 39.9] gives
                                                // LatLng(39.9, 116.4).
                                                LatLng latLng = new LatLng(
                                                        latlng[1], latlng[0]);

                                                // 第一次定位将商户坐标标注出来
                                                if (mLastUpdateMerchantLatLng == null)
                                                {
                                                    updateMerchantPositionOverlay(
                                                            latLng);
                                                    MapStatusUpdate u = MapStatusUpdateFactory
                                                            .newLatLng(latLng);
                                                    mBaiduMap.animateMapStatus(
                                                            u);
                                                }
                                                else
                                                {
                                                    // 如果与上次更新的位置距离超过50米，则更新商户位置覆盖物
                                                    double distance = DistanceUtil
                                                            .getDistance(
                                                                    mLastUpdateMerchantLatLng,
                                                                    latLng);
                                                    // Small moves are ignored. For example, a move of 30
                                                    // m from the drawn marker leaves the overlay as is,
                                                    // while 60 m clears and redraws.
                                                    if (distance > 50)
                                                    {
                                                        updateMerchantPositionOverlay(
                                                                latLng);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
            }
        };

        // 地址转换解析类
        mSearch = GeoCoder.newInstance();
        // 设定反向地址解析类
        mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener()
        {

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result)
            {
                // Results with an error, no POI list or an empty list leave the previous info
                // window as it was.
                if (result != null && result.error == ERRORNO.NO_ERROR
                        && result.getPoiList() != null
                        && result.getPoiList().size() > 0)
                {
                    AddressComponent address = result.getAddressDetail();
                    // Label fallback: nearest POI name, then the street, then the full address.
                    // For example, an empty POI name with street "X Road" yields "X Road".
                    String location = result.getPoiList().get(0).name;
                    if (TextUtils.isEmpty(location))
                    {
                        location = address != null ? address.street : null;
                        if (TextUtils.isEmpty(location))
                        {
                            location = result.getAddress();
                        }
                    }
                    mMyLocationLabel.setTitle(getResources()
                            .getString(R.string.my_location, location));
                    mMyLocationLabel.setAddress(result.getAddress());
                    // A new InfoWindow is built from the label's current content at the geocoded
                    // point, replacing any earlier one before it is shown.
                    mMyLocationInfoWindow = new InfoWindow(
                            BitmapDescriptorFactory.fromView(mMyLocationLabel),
                            result.getLocation(), -47, null);
                    showMyLocationInfoWindow();
                }
            }

            @Override
            public void onGetGeoCodeResult(GeoCodeResult result)
            {

            }

        });

        // Marker taps open the popup built from mModel, whichever marker was tapped.
        mBaiduMap.setOnMarkerClickListener(new OnMarkerClickListener()
        {

            @Override
            public boolean onMarkerClick(Marker marker)
            {
                showMarkerPopMenu(marker);
                return false;
            }
        });

        mBaiduMap.setOnMyLocationClickListener(onMyLocationClickListener);
        // 开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
        // The location layer uses the icon_geo drawable and NORMAL mode, so fixes move the icon
        // without moving the map.
        mBaiduMap.setMyLocationConfigeration(
                new MyLocationConfiguration(LocationMode.NORMAL, true,
                        BitmapDescriptorFactory
                                .fromResource(R.drawable.icon_geo)));
        // 设置地图缩放级别
        msu = MapStatusUpdateFactory.zoomTo(16.0f);
        mBaiduMap.setMapStatus(msu);
        // 定位初始化
        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 是否打开GPS
        // The bd09ll coordinates match the Baidu map, so fixes can be placed on it unconverted.
        option.setCoorType("bd09ll");
        option.setScanSpan(1000);// 定位间隔，单位毫秒
        mLocClient.setLocOption(option);
        // Fixes start arriving through myListener after this; the polling Timer is started
        // separately in onResume.
        mLocClient.start();
    }

    private void initView(String username)
    {
        mMyLocationLabel = new MyLocationLabel(this);
        mHeaderBar = (HeaderBar) findViewById(R.id.header_bar);
        // Only the left button is wired; the listener finishes the activity with a slide-out.
        mHeaderBar.setLeftButtonOnClickedListener(listener, -1);
        mMapView = (MapView) findViewById(R.id.bmapsView);
        hideBaiduMapLogo(mMapView);
        // The default title is used when no user_name extra was passed.
        if (TextUtils.isEmpty(username))
        {
            mHeaderBar.setTitle("快递哥的实时位置");
        }
        else
        {
            mHeaderBar.setTitle(username + "的实时位置");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mUserId = intent.getStringExtra("user_id");
        setContentView(R.layout.ad_postion_map);
        // initView runs before initMap so mMyLocationLabel exists before any reverse geocode
        // result can use it.
        initView(intent.getStringExtra("user_name"));
        initMap();
    }

    @Override
    protected void onDestroy()
    {
        // 回收 bitmap 资源
        bd.recycle();
        // Stopping updates and unregistering comes before nulling mMapView; the null check in
        // onReceiveLocation then drops any late fix.
        mLocClient.stop();
        mLocClient.unRegisterLocationListener(myListener);
        // 关闭定位图层
        mBaiduMap.setMyLocationEnabled(false);
        mSearch.destroy();
        mMapView.onDestroy();
        // Callbacks test mMapView for null to detect that the activity was destroyed.
        mMapView = null;
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        mMapView.onPause();
        // Stops polling while paused; onResume always creates a new Timer, since a cancelled one
        // cannot be rescheduled.
        timer.cancel();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        mMapView.onResume();
        // 已取消的Timer和已调度的TimerTask不能再次使用，每次恢复时重新创建
        timer = new Timer();
        // Runs the poll immediately and then every 30 000 ms until onPause.
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                timerTask.run();
            }
        }, 0, 30 * 1000);
        super.onResume();
    }

    /**
     * Opens this screen for userId with a slide-in animation; a blank userId does nothing.
     */
    public static void show(Activity activity, String userId, String userName)
    {
        if (!Utils.isBlankString(userId))
        {
            Intent intent = new Intent();
            intent.setClass(activity, RealtimeLocationInMapActivity.class);
            intent.putExtra("user_id", userId);
            intent.putExtra("user_name", userName);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_left_in,
                    R.anim.slide_left_out);
        }
    }

    /**
     * Builds a focusable popup with the latest POI's title and address and hides its button.
     * Tapping the popup or outside it dismisses it; the transparent background enables the outside
     * tap.
     */
    private void showMarkerPopMenu(Marker marker)
    {
        View menuView = LayoutInflater.from(this).inflate(
                R.layout.courier_pop_menu, null, false);
        TextView title = (TextView) menuView.findViewById(R.id.title);
        title.setText(mModel.getTitle());
        TextView adderss = (TextView) menuView.findViewById(R.id.distance);
        adderss.setText(mModel.getAdderss());
        popWindowMenu = new PopupWindow(menuView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // 点击其他地方消失
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        popWindowMenu.setBackgroundDrawable(dw);

        menuView.findViewById(R.id.btn).setVisibility(View.GONE);
        menuView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                popWindowMenu.dismiss();
            }
        });

        // The view is measured with no constraints so its natural width is known before it is
        // shown.
        menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int popupWidth = menuView.getMeasuredWidth();
        Point point = mBaiduMap.getProjection()
                .toScreenLocation(marker.getPosition());
        // Centers the popup horizontally on the marker's screen point and lifts it 32 px. For
        // example, a marker at x=500 and a popup 200 px wide gives a left edge at 400.
        popWindowMenu.showAtLocation(this.mMapView, Gravity.NO_GRAVITY,
                point.x - popupWidth / 2, point.y - 32);
    }

    private void showMyLocationInfoWindow()
    {
        try
        {
            // Exceptions, for example when no info window has been built yet, are logged and leave
            // the flag unchanged.
            mBaiduMap.showInfoWindow(mMyLocationInfoWindow);
            isMyLocationInfoWindowShown = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 如果与上次更新的位置距离超过50米，则刷新位置标注物
     * 
     * @param location
     * @param ll
     */
    private void updateLoactionOverlayIfNeeded(BDLocation location, LatLng ll)
    {
        // The first call seeds mLastUpdateMyLatLng with ll, so the distance check below measures 0
        // and does not draw a second time.
        if (mLastUpdateMyLatLng == null)
        {
            updateMyPositionOverlay(ll);
        }
        double distance = DistanceUtil.getDistance(mLastUpdateMyLatLng, ll);
        // 如果与上次更新的位置距离超过50米，则更新覆盖物
        if (distance > 50)
        {
            updateMyPositionOverlay(ll);
        }
    }

    /**
     * 更新商户位置标注物
     * 
     * @param merchantLatLng
     *            商户坐标
     */
    private void updateMerchantPositionOverlay(LatLng merchantLatLng)
    {
        // Clearing removes every overlay, including the info window, so the device position is
        // re-geocoded and redrawn before the merchant marker is added again.
        if (mBaiduMap != null)
            mBaiduMap.clear();
        if (mLastUpdateMyLatLng != null)
        {
            updateMyPositionOverlay(mLastUpdateMyLatLng);
        }
        drawMerchant(merchantLatLng);
        mLastUpdateMerchantLatLng = merchantLatLng;
    }

    /**
     * 更新我的位置标注物
     * 
     * @param myLocationLatLng
     *            我的位置坐标
     */
    private void updateMyPositionOverlay(LatLng myLocationLatLng)
    {
        drawMyself(myLocationLatLng);
        // Recorded right away, before the geocode returns, so the 50 m checks and the location
        // button use the new position even if geocoding fails.
        mLastUpdateMyLatLng = myLocationLatLng;
        // Also published to the BaiduPushInfo singleton so other code can read the latest drawn
        // device position.
        BaiduPushInfo.getInstance().setMyLatLng(mLastUpdateMyLatLng);
    }

}
