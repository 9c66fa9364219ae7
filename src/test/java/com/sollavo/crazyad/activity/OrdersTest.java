/*
 * Exercises the member's order list and order detail, the courier's real-time map, and push
 * handling, against the app server, the LBS cloud geotable and push delivery. Helpers create
 * server state the way the real screens would: reserve books a named courier, callAnyCourier posts
 * an open call, accept plays the courier's side, and courierAt moves a courier in the geotable.
 * Each test then builds activities from the intents the previous screen started and checks both
 * the UI and the server's records. loggedOut clears the static member and chat database first, so
 * tests do not depend on each other's order.
 */
package com.sollavo.crazyad.activity;

import static com.sollavo.crazyad.StandIns.await;
import static com.sollavo.crazyad.StandIns.items;
import static com.sollavo.crazyad.StandIns.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.StandIns;
import com.sollavo.crazyad.im.ChatActivity;
import com.sollavo.crazyad.im.dao.BaseDAO;
import com.sollavo.crazyad.im.dao.MsgDAO;
import com.sollavo.crazyad.im.model.Msg;
import com.sollavo.crazyad.lbs.LBSCloudUtil;
import com.sollavo.crazyad.lbs.RealtimeLocationInMapActivity;
import com.sollavo.crazyad.model.BaiduPushInfo;
import com.sollavo.crazyad.model.MyPrivateOdersModel;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.SharePreferenceUtil;
import com.sollavo.crazyad.utils.SignVerifyHelper;

/** J21 my orders and the order detail, J22 a courier's real-time location, J23 push: against the app-server, LBS and push stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
	/**
	 * The Robolectric application shared by the helpers, used for system services, the message
	 * database and the queue of started activities.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void loggedOut() {
		// Clears the static logged-in member, so each test logs in as its own new member.
		PersonalInfoModel.reset();
		// The chat database stays open in a static field; each test's app starts without one.
		BaseDAO.dao = null;
	}

	private static JSONObject post(String url, HttpClientUtils.MyHttpParams params) throws Exception {
		// Fails with a JSONException if the server replies with anything other than a JSON object.
		return new JSONObject(HttpClientUtils.sendPostRequest(url, params));
	}

	/** A courier takes the order (the courier's side of the stand-in). */
	private static void accept(int orderId) throws Exception {
		// Reads the whole reply as UTF-8 JSON and checks its result code before closing the
		// stream.
		InputStream in = new URL("http://app.example/stub/acceptOrder?orderId=" + orderId).openStream();
		assertEquals("", new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("result").getString("resultCode"));
		in.close();
	}

	/** Reserves the courier for the logged-in member, as CourierDetailActivity does; returns the order id. */
	private static int reserve(String courierId, String courierName) throws Exception {
		PersonalInfoModel me = PersonalInfoModel.sPerson;
		// Books the courier with the member's id, code name and login code as the receiving phone.
		post("http://app.service.example/app/express_bookExpByUser.do", new HttpClientUtils.MyHttpParams()
				.add("expressId", courierId).add("expressName", courierName).add("userId", me.getId())
				.add("userName", me.getCodeName()).add("receivePhone", me.getCode()).add("receiveAddr", "东城区东单北大街1号"));
		// Index 0 of the member's order list is the newest order. The push test relies on this
		// when it calls reserve a second time.
		return ExpressServiceTest.orders(me.getId()).getJSONArray("data").getJSONObject(0).getInt("id");
	}

	/** An open call for any courier, as SendReserveActivity sends it. */
	private static void callAnyCourier(String content) throws Exception {
		PersonalInfoModel me = PersonalInfoModel.sPerson;
		// No courier is named, so the order stays in the waiting-for-a-courier state and has no
		// courier name.
		post("http://app.service.example/app/express_callServe.do", new HttpClientUtils.MyHttpParams()
				.add("userId", me.getId()).add("userName", "王先生").add("receivePhone", me.getCode())
				.add("content", content).add("receiveAddr", "西城区西单北大街120号"));
	}

	private static View row(ListView list, int i) {
		// The adapter's positions include the pull-to-refresh header rows, so i is the index of
		// the order data and the header count is added to it.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	@Test
	public void myOrdersShowStatusAndUnreadChatAndTheDetailFinishesAndRatesAnOrder() throws Exception {
		String phone = StandIns.newMember("pass01");
		StandIns.logIn(phone, "pass01");
		int reserved = reserve("2", "李强");
		accept(reserved);
		callAnyCourier("一箱书");
		// The message ids combine the current time and the loop index, so they stay unique across
		// runs. Each message is stored as an unread incoming message under the reserved order's
		// id.
		long now = System.currentTimeMillis();
		for (int i = 0; i < 2; i++)
			MsgDAO.insertMsg(app, new Msg("m" + now + i, String.valueOf(reserved), "IN", "到楼下了", String.valueOf(now), "unread", "text", "", "false"));

		MyPrivateOrdersActivity orders = Robolectric.buildActivity(MyPrivateOrdersActivity.class).setup().get();
		final PullToRefreshListView list = (PullToRefreshListView) orders.findViewById(R.id.my_private_order_list);
		// The open call was posted last, so it lands at row 0 and the reserved order at row 1.
		await(() -> items(list, MyPrivateOdersModel.class).size() == 2);
		ListView inner = list.getRefreshableView();
		// The open call shows the waiting status, with no courier name and no unread badge.
		assertEquals("等待抢单", text(row(inner, 0), R.id.status));
		assertEquals(View.GONE, row(inner, 0).findViewById(R.id.name).getVisibility());
		assertEquals(View.GONE, row(inner, 0).findViewById(R.id.unread).getVisibility());
		// The accepted reservation shows pending payment, the courier's name, and an unread badge
		// for the two stored messages.
		assertEquals("待支付", text(row(inner, 1), R.id.status));
		assertEquals("快递员：李强", text(row(inner, 1), R.id.name));
		assertEquals(View.VISIBLE, row(inner, 1).findViewById(R.id.unread).getVisibility());
		assertEquals(2, ((MyPrivateOdersModel) inner.getItemAtPosition(inner.getHeaderViewsCount() + 1)).getUnreadMessagesNum());

		// The click position counts the header rows, but the detail receives the data index 1 as
		// its index extra.
		inner.performItemClick(null, inner.getHeaderViewsCount() + 1, 1);
		Intent open = shadowOf(orders).getNextStartedActivity();
		assertEquals(PrivateOrderDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("index", -1));
		final PrivateOrderDetailActivity detail = Robolectric.buildActivity(PrivateOrderDetailActivity.class, open).setup().get();
		assertEquals("待支付", text(detail.getWindow().getDecorView(), R.id.status));
		assertEquals("快递员：李强", text(detail.getWindow().getDecorView(), R.id.name));
		// The rating area stays hidden until the order is completed.
		assertEquals(View.GONE, detail.findViewById(R.id.comment_layout).getVisibility());

		// Contact opens the chat with the order model as a parcelable extra, and the map button
		// opens the courier's real-time location by courier id and name.
		detail.findViewById(R.id.contact).performClick();
		Intent chat = shadowOf(detail).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(reserved, ((MyPrivateOdersModel) chat.getParcelableExtra("model")).getId());
		detail.findViewById(R.id.map_btn).performClick();
		Intent map = shadowOf(detail).getNextStartedActivity();
		assertEquals(RealtimeLocationInMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("2", map.getStringExtra("user_id"));
		assertEquals("李强", map.getStringExtra("user_name"));

		// A second detail screen is built from the same intent while the order is still pending.
		// It is used to show that a confirm based on out-of-date status is refused.
		final PrivateOrderDetailActivity stale = Robolectric.buildActivity(PrivateOrderDetailActivity.class, open).setup().get();
		detail.findViewById(R.id.confirm).performClick();
		await(() -> "已完成".equals(text(detail.getWindow().getDecorView(), R.id.status)));
		assertEquals("订单已完成", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, detail.findViewById(R.id.confirm).getVisibility());
		// The order is already complete on the server, so this confirm gets the status-changed
		// toast and this screen keeps its old pending status.
		stale.findViewById(R.id.confirm).performClick();
		await(() -> "订单状态已改变，请刷新".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("待支付", text(stale.getWindow().getDecorView(), R.id.status));

		// The star views are tagged with their grade. Tapping the view tagged 4 opens the rating
		// dialog with that grade.
		ViewGroup star = (ViewGroup) detail.findViewById(R.id.star);
		star.findViewWithTag(4).performClick();
		Dialog rate = ShadowDialog.getLatestDialog();
		((EditText) rate.findViewById(R.id.coment)).setText("准时上门，态度好");
		rate.findViewById(R.id.ok).performClick();
		await(() -> detail.getString(R.string.comment_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(detail.getString(R.string.already_comment), text(detail.getWindow().getDecorView(), R.id.comment));
		// Reads the first page of this courier's comments. The one just sent is at index 0, with
		// grade 4 and the member's phone.
		JSONObject newest = post("http://app.example/app/express_findCommentByID.do", new HttpClientUtils.MyHttpParams()
				.add("expressId", "2").add("pageNo", "1").add("pageSize", "10")).getJSONArray("data").getJSONObject(0);
		assertEquals("准时上门，态度好", newest.getString("comment"));
		assertEquals(4, newest.getInt("grade"));
		assertEquals(phone, newest.getString("userPhone"));

		// The detail reports the completed order as result code 1 with status 3. Passing that
		// result back to the list updates row 1 without reloading it.
		assertEquals(1, shadowOf(detail).getResultCode());
		Intent result = shadowOf(detail).getResultIntent();
		assertEquals(3, result.getIntExtra("status", -1));
		shadowOf(orders).receiveResult(open, 1, result);
		assertEquals("已完成", text(row(inner, 1), R.id.status));
		// On the server, index 1 of the member's orders is still the reserved one, now stored with
		// status 3.
		assertEquals(3, ExpressServiceTest.orders(PersonalInfoModel.sPerson.getId()).getJSONArray("data").getJSONObject(1).getInt("status"));
	}

	@Test
	public void noOrdersSaySoAndOrdersComeTwentyAPage() throws Exception {
		String phone = StandIns.newMember("pass01");
		StandIns.logIn(phone, "pass01");
		final MyPrivateOrdersActivity none = Robolectric.buildActivity(MyPrivateOrdersActivity.class).setup().get();
		// With no orders the tips view appears and shows the empty-list message.
		await(() -> none.findViewById(R.id.tips).getVisibility() == View.VISIBLE);
		assertEquals("您还没有订单", text(none.getWindow().getDecorView(), R.id.tips));

		// Twenty-one open calls are made, so the first page of 20 leaves exactly one for the next
		// load.
		for (int i = 1; i <= 21; i++)
			callAnyCourier("第" + i + "件");
		MyPrivateOrdersActivity orders = Robolectric.buildActivity(MyPrivateOrdersActivity.class).setup().get();
		final PullToRefreshListView list = (PullToRefreshListView) orders.findViewById(R.id.my_private_order_list);
		await(() -> items(list, MyPrivateOdersModel.class).size() == 20);
		// Pulling up asks for the next page, which holds only the oldest call.
		StandIns.pullUp(list);
		await(() -> items(list, MyPrivateOdersModel.class).size() == 21);
		// Orders come newest first, so the first call sent ends up last, after the other twenty.
		assertEquals("第1件", ((MyPrivateOdersModel) list.getRefreshableView().getItemAtPosition(21)).getContent());
		// A further pull finds nothing, shows the no-more-data toast and leaves the count at 21.
		StandIns.pullUp(list);
		await(() -> orders.getString(R.string.no_more_data).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(21, items(list, MyPrivateOdersModel.class).size());
	}

	/** Lets the map draw, then taps it on the marker standing at the point; returns the popup it opened, or null. */
	private PopupWindow tap(MapView map, LatLng at) {
		MainActivityTest.idle(50);
		PopupWindow before = shadowOf(app).getLatestPopupWindow();
		Point p = map.getMap().getProjection().toScreenLocation(at);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same time and place make a tap rather than a drag.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 4, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 4, 0));
		PopupWindow after = shadowOf(app).getLatestPopupWindow();
		// The popup counts only if it is new and showing. An unchanged latest popup means the tap
		// hit no marker, so null is returned.
		return after != before && after.isShowing() ? after : null;
	}

	/** Puts the courier at the point in the couriers' geotable, as the courier's app does, and waits until the cloud has it there. */
	private static void courierAt(final String courier, final LatLng at, String address) throws Exception {
		LBSCloudUtil.updatePoi("90158", courier, "周师傅", new BDLocation(at.latitude, at.longitude, 10, address));
		// getPoi answers through a callback, so each await attempt waits up to 100 polls of 20 ms
		// for the reply before parsing it.
		await(() -> {
			final String[] reply = new String[1];
			LBSCloudUtil.getPoi("90158", courier, (success, response) -> reply[0] = response);
			for (int i = 0; i < 100 && reply[0] == null; i++)
				Thread.sleep(20);
			JSONArray pois = new JSONObject(reply[0]).getJSONArray("pois");
			// Index 1 of the location array is compared with the latitude. The two test points
			// differ only in latitude, so this check tells them apart.
			return pois.length() == 1 && pois.getJSONObject(0).getJSONArray("location").getDouble(1) == at.latitude;
		});
	}

	@Test
	public void realtimeLocationShowsMeAndFollowsTheCourier() throws Exception {
		// With location permission and a simulated GPS fix, the screen has a position of its own
		// to show.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location me = new Location(LocationManager.GPS_PROVIDER);
		me.setLatitude(31.230);
		me.setLongitude(121.470);
		me.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(me);
		// The courier id is unique per run, so geotable entries left by earlier runs cannot match.
		String courier = "rt" + System.nanoTime();
		final LatLng first = new LatLng(31.2350, 121.4750), moved = new LatLng(31.2360, 121.4750);
		courierAt(courier, first, "黄浦区南京东路");

		ActivityController<RealtimeLocationInMapActivity> screen = Robolectric.buildActivity(RealtimeLocationInMapActivity.class,
				new Intent().putExtra("user_id", courier).putExtra("user_name", "周师傅")).setup();
		View root = screen.get().getWindow().getDecorView();
		assertEquals("周师傅的实时位置", text(root.findViewById(R.id.header_bar), R.id.title));
		final MapView map = (MapView) screen.get().findViewById(R.id.bmapsView);
		final PopupWindow[] popup = new PopupWindow[1];
		// Tapping is retried until the marker has been drawn and opens its popup.
		await(() -> (popup[0] = tap(map, first)) != null);
		assertEquals("周师傅", text(popup[0].getContentView(), R.id.title));
		// The address passed to updatePoi appears in the popup's distance view.
		assertEquals("黄浦区南京东路", text(popup[0].getContentView(), R.id.distance));
		popup[0].dismiss();
		// Waits until the position the app stores for this device is within one metre of the
		// simulated fix.
		await(() -> {
			MainActivityTest.idle(1000);
			LatLng mine = BaiduPushInfo.getInstance().getMyLatLng();
			return mine != null && DistanceUtil.getDistance(mine, new LatLng(31.230, 121.470)) < 1;
		});

		courierAt(courier, moved, "黄浦区南京东路");
		// After a pause and resume the marker must stand at the moved point, which shows the
		// screen fetched the courier again.
		screen.pause().resume();
		await(() -> (popup[0] = tap(map, moved)) != null);
		popup[0].dismiss();
		// The old point no longer opens a popup, so the marker moved rather than a second one
		// being added.
		assertNull(tap(map, first));
		screen.pause().stop().destroy();
	}

	private JSONObject memberInfo() throws Exception {
		PersonalInfoModel me = PersonalInfoModel.sPerson;
		// The request is signed over the method name, the member id and the session id, so it only
		// succeeds for the logged-in session.
		return post("http://app.adserver.example/app/MemberInfo.do", new HttpClientUtils.MyHttpParams().add("a",
				SignVerifyHelper.sign(new String[] { "MemberInfo.do", me.getId(), me.getSessionId() }))).getJSONObject("memberInfo");
	}

	@Test
	public void pushReportsItsIdsShowsAnAcceptedOrderAndOpensClickedNotices() throws Exception {
		// A new app process: BaiduPushInfo reports only the first bind it sees.
		Field instance = BaiduPushInfo.class.getDeclaredField("sBaiduPushInfo");
		// Clearing the static singleton by reflection makes the next bind look like the first bind
		// of a new process, so it is reported.
		instance.setAccessible(true);
		instance.set(null, null);
		// Every media source gets media info, so any sound the push handling plays can prepare
		// under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		String phone = StandIns.newMember("pass01");
		StandIns.logIn(phone, "pass01");
		int order = reserve("1", "张伟");
		accept(order);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The push ids saved when MainActivity binds are reported to the server asynchronously, so
		// the member info is polled until it carries them.
		final String userId = app.getSharedPreferences("baidu_push", Context.MODE_PRIVATE).getString("user_id", null);
		final String channelId = app.getSharedPreferences("baidu_push", Context.MODE_PRIVATE).getString("channel_id", null);
		await(() -> userId.equals(memberInfo().optString("bdUserId")));
		assertEquals(channelId, memberInfo().getString("bdChnId"));

		// While the app is in the foreground, a message for an accepted order shows a dialog
		// naming the courier.
		PushManager.deliverMessage(app, "{\"orderId\":\"" + order + "\",\"firmName\":\"张伟\",\"title\":\"订单已被接受\"}");
		MainActivityTest.idle(100);
		Dialog accepted = ShadowDialog.getLatestDialog();
		assertEquals("张伟 已接受您的订单，稍后将联系您", ((TextView) accepted.findViewById(R.id.message)).getText().toString());
		// The dialog's cancel button opens the order detail by id and adds one to the unread order
		// count.
		accepted.findViewById(R.id.cancel).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(PrivateOrderDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(String.valueOf(order), open.getStringExtra("order_id"));
		assertEquals(1, SharePreferenceUtil.getUnreadOrdersNum(app));

		// Marking the app's only process as cached makes it look like it is in the background, so
		// the next message posts notification 100 instead of a dialog.
		ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(background));
		// With an empty firm name the notification shows a generic text.
		PushManager.deliverMessage(app, "{\"orderId\":\"" + order + "\",\"firmName\":\"\"}");
		MainActivityTest.idle(100);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notice = shadowOf(notifications).getNotification(100);
		assertEquals("商家稍后会联系您", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's saved intent opens the detail, which loads the order by id and then
		// shows its layout.
		final PrivateOrderDetailActivity detail = Robolectric.buildActivity(PrivateOrderDetailActivity.class,
				shadowOf(notice.contentIntent).getSavedIntent()).setup().get();
		await(() -> detail.findViewById(R.id.detail_layout).getVisibility() == View.VISIBLE);
		assertEquals("待支付", text(detail.getWindow().getDecorView(), R.id.status));
		assertEquals("快递员：张伟", text(detail.getWindow().getDecorView(), R.id.name));
		// An order id the server does not know gives the not-found toast and leaves the detail
		// layout invisible.
		final PrivateOrderDetailActivity missing = Robolectric.buildActivity(PrivateOrderDetailActivity.class,
				new Intent().putExtra("order_id", "999999")).setup().get();
		await(() -> "订单不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.INVISIBLE, missing.findViewById(R.id.detail_layout).getVisibility());

		// A second accepted order's notice opens that order, not the first.
		int second = reserve("2", "李强");
		accept(second);
		PushManager.deliverMessage(app, "{\"orderId\":\"" + second + "\",\"firmName\":\"李强\"}");
		MainActivityTest.idle(100);
		// Clears the queued starts, so the next intent read comes from the notification send.
		shadowOf(app).clearNextStartedActivities();
		// The second order's notice reuses id 100 and replaces the first, so sending it must open
		// the second order.
		shadowOf(notifications).getNotification(100).contentIntent.send();
		assertEquals(String.valueOf(second), shadowOf(app).getNextStartedActivity().getStringExtra("order_id"));

		shadowOf(app).clearNextStartedActivities();
		PushManager.deliverNotification(app, "小明快递", "快递员的实时位置上线了");
		Notification clicked = null;
		// If several notifications carry this title, the last one in the list is kept.
		for (Notification n : shadowOf(notifications).getAllNotifications())
			clicked = "小明快递".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))) ? n : clicked;
		// A plain notice opens the notification history with its title and description.
		clicked.contentIntent.send();
		MainActivityTest.idle(100);
		Intent history = shadowOf(app).getNextStartedActivity();
		assertEquals(NotificationHistoryActivity.class.getName(), history.getComponent().getClassName());
		assertEquals("小明快递", history.getStringExtra("title"));
		assertEquals("快递员的实时位置上线了", history.getStringExtra("description"));
	}
}
