/*
 * Drives the express-service tab of MainActivity and SendReserveActivity under Robolectric,
 * checking both the screens and what the server side holds afterwards. Each test starts logged out
 * with location granted, places the device with moveTo, then polls with await while idling the
 * main looper, because markers, position uploads and replies arrive asynchronously. Map markers
 * are found by projecting a LatLng to screen pixels and dispatching a touch there. usersNear and
 * orders read back what the app stored, through the app's own LBS and HTTP calls.
 */
package com.sollavo.crazyad.activity;

import static com.sollavo.crazyad.StandIns.await;
import static com.sollavo.crazyad.StandIns.started;
import static com.sollavo.crazyad.StandIns.text;
import static com.sollavo.crazyad.StandIns.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.StandIns;
import com.sollavo.crazyad.lbs.LBSCloudUtil;
import com.sollavo.crazyad.model.BaiduPushInfo;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.utils.HttpClientUtils;

/** J17 the express-service map tab and J20 send reserve, against the app-server and LBS stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ExpressServiceTest {
	/** Wangfujing; seed courier 张伟 (id 1) stands at 39.916, 116.405, 刘洋 (id 5) 13 km away. */
	private static final double LAT = 39.915, LNG = 116.404;
	/**
	 * The Robolectric application whose shadow holds the permissions, popups and started
	 * activities that the helpers below read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void loggedOutWithLocation() {
		// Clears the member kept statically in PersonalInfoModel, so a login from an earlier test
		// cannot carry over; the first test relies on starting logged out.
		PersonalInfoModel.reset();
		// Grants both location permissions on the shadow application, so location-dependent code
		// sees them as granted before moveTo feeds it fixes.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** Puts the device at the point, as its GPS would. */
	private void moveTo(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(20);
		// Stamps the fix with the current time, so it is a fresh reading rather than one from time
		// zero.
		l.setTime(System.currentTimeMillis());
		// simulateLocation hands the fix to listeners on the shadow LocationManager and records it
		// as the last known location.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/** Taps the map on the marker icon standing at the point; returns the popup it opened, or null. */
	private PopupWindow tap(MapView map, double lat, double lng) {
		// Remembers the latest popup, so a popup that was already open before the tap is not taken
		// for one the tap opened.
		PopupWindow before = shadowOf(app).getLatestPopupWindow();
		// Converts the point to screen pixels with the map's current projection, so the tap
		// follows wherever the map has centred and zoomed.
		Point p = map.getMap().getProjection().toScreenLocation(new LatLng(lat, lng));
		long t = SystemClock.uptimeMillis();
		// Down and up at the same instant and place read as a tap; the 4-pixel rise lands on the
		// icon that stands above the point.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 4, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 4, 0));
		PopupWindow after = shadowOf(app).getLatestPopupWindow();
		// Null means no new popup appeared or it is not showing, which callers read as no marker
		// at that point.
		return after != before && after.isShowing() ? after : null;
	}

	/** Lets the markers appear (they are added 150 ms apart) until the one at the point opens a popup. */
	private PopupWindow awaitPopup(final MapView map, final double lat, final double lng) throws Exception {
		// A one-element array lets the lambda hand the popup out, since captured locals must be
		// effectively final.
		final PopupWindow[] popup = new PopupWindow[1];
		// Each round idles 200 ms, longer than the 150 ms between markers, so at least one more
		// marker can be added before the next tap.
		await(() -> {
			MainActivityTest.idle(200);
			popup[0] = tap(map, lat, lng);
			return popup[0] != null;
		});
		return popup[0];
	}

	@Test
	public void mapCentresOnMeShowsNearbyCouriersAndOpensOneAfterLogin() throws Exception {
		// The fix is simulated before the activity is built, so it is already the last known
		// location when MainActivity starts.
		moveTo(LAT, LNG);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MapView map = (MapView) main.findViewById(R.id.bmapView);
		PopupWindow popup = awaitPopup(map, 39.916, 116.405);
		Point centre = map.getMap().getProjection().toScreenLocation(new LatLng(LAT, LNG));
		// The map must be centred on the device: projecting the device's point gives exactly the
		// view's middle pixel.
		assertEquals(new Point(map.getWidth() / 2, map.getHeight() / 2), centre);
		// Locale.US keeps a dot as the decimal separator whatever the default locale, giving for
		// example "39.915000, 116.404000".
		assertEquals(String.format(Locale.US, "%.6f, %.6f", LAT, LNG), BaiduPushInfo.getInstance().getMyAddress());

		View menu = popup.getContentView();
		assertEquals("张伟", ((TextView) menu.findViewById(R.id.title)).getText().toString());
		// The expected distance comes from the same DistanceUtil, rounded to whole metres, so the
		// assertion follows the library's own geodesic.
		long metres = Math.round(DistanceUtil.getDistance(new LatLng(LAT, LNG), new LatLng(39.916, 116.405)));
		assertEquals(main.getString(R.string.distance, String.valueOf(metres)),
				((TextView) menu.findViewById(R.id.distance)).getText().toString());
		// A point about 13 km away lies past the 5000 m search, so it must have no marker and the
		// tap must open no popup.
		assertNull("beyond the 5000 m searched", tap(map, 40.020, 116.480));
		// Clears earlier starts, so the next started activity is the one this click launches.
		shadowOf(main).clearNextStartedActivities();
		menu.findViewById(R.id.btn).performClick();
		assertEquals(LoginActivity.class.getName(), started(main));

		StandIns.logIn("13800000001", "123456");
		// The marker is already on the map, so a single tap is expected to open its popup now that
		// a member is logged in.
		tap(map, 39.916, 116.405).getContentView().findViewById(R.id.btn).performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(CourierDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1", detail.getStringExtra("courier_id"));

		// The map's parent is the tab page, which also holds the header button and the reserve
		// button.
		View page = (View) map.getParent();
		page.findViewById(R.id.right_btn).performClick();
		assertEquals(MyPrivateOrdersActivity.class.getName(), started(main));
		page.findViewById(R.id.reserve_button).performClick();
		assertEquals(SendReserveActivity.class.getName(), started(main));
	}

	/** The app users (geotable 90145) within 10 m of the point, through the app's own nearby search. */
	private static JSONArray usersNear(double lat, double lng) throws Exception {
		// The nearby query answers through a callback; the future turns it into a blocking get
		// with a 10-second limit, and only the raw response is parsed.
		final CompletableFuture<String> reply = new CompletableFuture<String>();
		LBSCloudUtil.queryNearby("90145", new LatLng(lat, lng), 10, 50, (success, response) -> reply.complete(response));
		// A reply without a contents array makes getJSONArray throw a JSONException.
		return new JSONObject(reply.get(10, TimeUnit.SECONDS)).getJSONArray("contents");
	}

	private static JSONObject user(JSONArray pois, String id) throws Exception {
		// Linear search by user_id, returning the first match, or null when the member is not
		// among the results.
		for (int i = 0; i < pois.length(); i++) {
			if (id.equals(pois.getJSONObject(i).getString("user_id")))
				return pois.getJSONObject(i);
		}
		return null;
	}

	@Test
	public void loggedInMemberPositionIsUploadedAndFollowsThem() throws Exception {
		String phone = StandIns.newMember("pass01");
		StandIns.logIn(phone, "pass01");
		final String id = PersonalInfoModel.sPerson.getId();
		// A random offset of up to 0.01 degree keeps runs apart, so a position left behind by an
		// earlier run is unlikely to sit at the same spot.
		final double lat = 39.99 + Math.random() / 100, lng = 116.30 + Math.random() / 100;
		moveTo(lat, lng);
		// Building MainActivity with a logged-in member and a fix is the step that should upload
		// the position; the activity is not used afterwards.
		Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> {
			MainActivityTest.idle(200);
			return user(usersNear(lat, lng), id) != null;
		});
		assertEquals(phone, user(usersNear(lat, lng), id).getString("title"));

		// Moving 0.01 degree north is roughly 1.1 km, far beyond the 10 m search, so each search
		// sees only one of the two positions.
		moveTo(lat + 0.01, lng);
		await(() -> {
			MainActivityTest.idle(500);
			return user(usersNear(lat + 0.01, lng), id) != null;
		});
		// The old spot must no longer list the member, so the upload moved the record instead of
		// adding a second one.
		assertNull(user(usersNear(lat, lng), id));
	}

	/** The member's orders, newest first, through the call the orders list makes. */
	public static JSONObject orders(String memberId) throws Exception {
		// Asks for the first page of 20; the test reads entry 0 of data as the order it just
		// created.
		return new JSONObject(HttpClientUtils.sendPostRequest("http://app.orders.example/app/express_findOrderList.do",
				new HttpClientUtils.MyHttpParams().add("userId", memberId).add("pageNo", "1").add("pageSize", "20")));
	}

	@Test
	public void sendReserveRefusesBlanksKeepsContactAndOpensAnOrder() throws Exception {
		String phone = StandIns.newMember("pass01");
		StandIns.logIn(phone, "pass01");
		SendReserveActivity send = Robolectric.buildActivity(SendReserveActivity.class).setup().get();
		// The contact phone is filled in from the logged-in member.
		assertEquals(phone, text(send, R.id.contact_phone));
		// An address of only a space counts as blank, so the send click must be refused with a
		// toast.
		type(send, R.id.address, " ");
		send.findViewById(R.id.send).performClick();
		assertEquals("请填写您的地址和联系方式", ShadowToast.getTextOfLatestToast());

		type(send, R.id.content, "一箱书，约5公斤，寄上海");
		type(send, R.id.contact, "王先生");
		type(send, R.id.address, "东城区东单北大街1号");
		send.findViewById(R.id.send).performClick();
		// The request is asynchronous, so finishing is polled as the sign of a successful send.
		await(send::isFinishing);
		assertEquals("预约已发布", ShadowToast.getTextOfLatestToast());
		JSONObject order = orders(PersonalInfoModel.sPerson.getId()).getJSONArray("data").getJSONObject(0);
		assertEquals("一箱书，约5公斤，寄上海", order.getString("content"));
		assertEquals("东城区东单北大街1号", order.getString("receiveAddr"));
		assertEquals(phone, order.getString("receivePhone"));
		assertEquals(1, order.getInt("type"));
		assertEquals(0, order.getInt("status"));

		// A second SendReserveActivity must show the contact name typed before, so the name is
		// kept between sends while the phone is still the member's.
		SendReserveActivity again = Robolectric.buildActivity(SendReserveActivity.class).setup().get();
		assertEquals("王先生", text(again, R.id.contact));
		assertEquals(phone, text(again, R.id.contact_phone));
	}
}
