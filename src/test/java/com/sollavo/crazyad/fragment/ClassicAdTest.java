/*
 * Hosts ClassicADFragment and checks what it loads from the ad list, what it orders by position
 * and what it credits through the answer dialog or the link ad. Credits are read back through a
 * fresh login, so they reflect the server's record. Members are swapped in and out of
 * PersonalInfoModel.sPerson to reach the logged-out, stale-session and no-shares paths. The ad
 * page and map activities are then built straight from the extras the fragment would send.
 */
package com.sollavo.crazyad.fragment;

import static com.sollavo.crazyad.StandIns.await;
import static com.sollavo.crazyad.StandIns.host;
import static com.sollavo.crazyad.StandIns.loggedInMember;
import static com.sollavo.crazyad.StandIns.text;
import static com.sollavo.crazyad.StandIns.toast;
import static com.sollavo.crazyad.activity.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.StandIns;
import com.sollavo.crazyad.activity.LocationInMapActivity;
import com.sollavo.crazyad.activity.LoginActivity;
import com.sollavo.crazyad.activity.WebADActivity;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.utils.LBSUtils;
import com.sollavo.crazyad.utils.Utils;

/** J27: classic ads from AD_List.do, answered through AdAnswer.do, with their ad page and map. */
@RunWith(RobolectricTestRunner.class)
public class ClassicAdTest {
	/**
	 * Used both by loggedInMember and by the second login that balance makes.
	 */
	private static final String PWD = "ad1234";

	/** The ads pager once AD_List.do has filled it: the stand-in's 3 ads plus the two wrap copies. */
	private static ViewPager adsShown(FragmentActivity host) throws Exception {
		ViewPager pager = (ViewPager) host.findViewById(R.id.content_viewpager);
		// The test also waits for the pager to show, since the loading and retry views cover it
		// until the load ends.
		await(() -> pager.getAdapter().getCount() == 5 && pager.isShown());
		return pager;
	}

	private static View page(ViewPager pager, int position) {
		// instantiateItem builds the page for a position directly, without scrolling the pager
		// there.
		return (View) pager.getAdapter().instantiateItem(pager, position);
	}

	private static String balance(PersonalInfoModel member, String key) throws Exception {
		// A second login reads memberInfo back from the server, so credits are checked there and
		// not in the local model.
		return new JSONObject(StandIns.login(member.getPhone(), PWD)).getJSONObject("memberInfo").getString(key);
	}

	private static void choose(Dialog dialog, int answer) {
		ListView answers = (ListView) dialog.findViewById(R.id.lv_dialog_answers);
		// The idle before lets the answer rows lay out so that getChildAt finds them. The idle
		// after lets the selection register before submit.
		idle(10);
		answers.getChildAt(answer).findViewById(R.id.rb_dialog_answer_select).performClick();
		idle(10);
		dialog.findViewById(R.id.submit).performClick();
	}

	@Test
	public void answeringTheNearestAdCreditsThePoints() throws Exception {
		PersonalInfoModel member = loggedInMember(PWD);
		FragmentActivity host = host(new ClassicADFragment());
		ViewPager pager = adsShown(host);
		// Position 0 holds a wrap copy, so item 1 is the first real ad.
		assertEquals(1, pager.getCurrentItem());
		View ad = page(pager, 1);
		assertEquals("小明快递中关村站", text(ad, R.id.tv_ad_name));
		assertEquals(host.getString(R.string.ad_get_points), text(ad, R.id.tv_ad_get_money));
		ViewGroup.LayoutParams pic = ad.findViewById(R.id.iv_ad_pic).getLayoutParams();
		// The picture's height is the screen width × 160 / 240; for example, 480 px gives 320.
		await(() -> pic.height == Utils.getScreenWidth(host) * 160 / 240);

		ad.findViewById(R.id.tv_ad_get_money).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("小明快递同城件的首重价格是多少？", ((TextView) dialog.findViewById(R.id.tv_dialog_question)).getText().toString());
		// Answer 0 is wrong and keeps the dialog open. Answer 1 is right and closes it.
		choose(dialog, 0);
		await(toast("回答错误，再想想吧"));
		assertTrue(dialog.isShowing());
		choose(dialog, 1);
		await(toast("恭喜您获得了5积分"));
		assertFalse(dialog.isShowing());
		assertEquals(host.getString(R.string.ad_got_money), text(ad, R.id.tv_ad_get_money));
		assertEquals("5", balance(member, "currentPoint"));

		ad.findViewById(R.id.tv_ad_get_money).performClick();
		// A second tap in the same period is refused on the spot.
		assertEquals("您已参与过该广告本时段的活动", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void adsNearTheDeviceComeFirstAndLinkAdOpensItsPageAndMap() throws Exception {
		PersonalInfoModel member = loggedInMember(PWD);
		// The fix is stored under the provider LBSUtils picks, so the fragment finds it as the
		// last known location.
		Location here = new Location(LBSUtils.getBestProvider(RuntimeEnvironment.getApplication()));
		here.setLatitude(40.0052);
		here.setLongitude(116.3312);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(here.getProvider(), here);
		FragmentActivity host = host(new ClassicADFragment());
		View ad = page(adsShown(host), 1);
		// The member's lbs is written with six decimals.
		assertEquals("40.005200,116.331200", member.getLbs());
		ad.findViewById(R.id.tv_ad_get_money).performClick();
		Intent web = shadowOf(host).getNextStartedActivity();
		assertEquals(WebADActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("www.vendor.example/promo", web.getStringExtra("linkUrl"));
		assertEquals("好包装文具店", web.getStringExtra("title"));
		// Opening the link ad also credits 0.50 money.
		await(toast("恭喜您获得了0.50元"));
		assertEquals("0.50", balance(member, "currentMoney"));

		ad.findViewById(R.id.tv_ad_map).performClick();
		Intent map = shadowOf(host).getNextStartedActivity();
		assertEquals(LocationInMapActivity.class.getName(), map.getComponent().getClassName());
		// The map intent carries the coordinates as the strings given, not reformatted.
		assertEquals("40.0052", map.getStringExtra("lat"));
		assertEquals("116.3312", map.getStringExtra("lon"));
		assertEquals("好包装文具店", map.getStringExtra("name"));
		assertEquals("北京市海淀区成府路35号", map.getStringExtra("address"));
	}

	@Test
	public void membersOwnPositionOrdersTheAdsAndRewardNeedsLoginAndSharesLeft() throws Exception {
		PersonalInfoModel member = loggedInMember(PWD);
		// A model holding only lbs is logged out, yet its position still orders the ads, putting
		// the donation ad first.
		PersonalInfoModel.sPerson = PersonalInfoModel.getModelFromJson("{\"lbs\":\"39.9087,116.4605\"}");
		FragmentActivity host = host(new ClassicADFragment());
		View donation = page(adsShown(host), 1);
		assertEquals("爱心驿站", text(donation, R.id.tv_ad_name));
		assertEquals(host.getString(R.string.ad_contribute_money), text(donation, R.id.tv_ad_get_money));
		donation.findViewById(R.id.tv_ad_get_money).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		assertEquals(host.getString(R.string.need_login_first), ShadowToast.getTextOfLatestToast());

		PersonalInfoModel.sPerson = member;
		donation.findViewById(R.id.tv_ad_get_money).performClick();
		// When logged in with no shares left, the toast shows and no question dialog opens.
		assertEquals("来晚了，已经被抢完啦", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void failedLoadShowsRetryAndATapLoadsAgain() throws Exception {
		PersonalInfoModel member = loggedInMember(PWD);
		// A stale session id makes the server refuse the list, so the retry view and the session
		// toast show and the pager stays hidden.
		PersonalInfoModel.sPerson = PersonalInfoModel.getModelFromJson("{\"id\":\"" + member.getId() + "\",\"sessionId\":\"stale\"}");
		FragmentActivity host = host(new ClassicADFragment());
		View retry = host.findViewById(R.id.loading_fail);
		await(() -> retry.isShown());
		assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
		assertFalse(host.findViewById(R.id.content_viewpager).isShown());

		PersonalInfoModel.sPerson = member;
		// With a valid session back, a tap on retry loads the ads again and hides the retry view.
		retry.performClick();
		adsShown(host);
		assertFalse(retry.isShown());
	}

	@Test
	public void adPageLoadsTheLinkAndBackGoesOnePageBack() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebADActivity.class)
				.putExtra("linkUrl", "www.vendor.example/promo").putExtra("title", "好包装文具店");
		WebADActivity page = Robolectric.buildActivity(WebADActivity.class, intent).setup().get();
		WebView web = (WebView) page.findViewById(R.id.wv_adview_webview);
		assertEquals("http://www.vendor.example/promo", shadowOf(web).getLastLoadedUrl());
		assertEquals("好包装文具店", text(page.findViewById(R.id.header_bar), R.id.title));

		shadowOf(web).pushEntryToHistory("http://www.vendor.example/promo");
		shadowOf(web).pushEntryToHistory("http://www.vendor.example/promo/shop");
		// The activity's key listener is read from its private "listener" field, so keys reach it
		// without focus handling.
		View.OnKeyListener keys = ReflectionHelpers.getField(page, "listener");
		// With two entries in the history, the first BACK goes back once and the page stays open.
		pressBack(keys, web);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(page.isFinishing());
		pressBack(keys, web);
		// The second BACK finds nothing left to go back to and finishes the page.
		assertTrue(page.isFinishing());
	}

	/** One BACK press as the WebView hands it to its key listener: down, then up. */
	private static void pressBack(View.OnKeyListener keys, View view) {
		// Both actions are sent, so the result holds whichever action the listener acts on.
		keys.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		keys.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void mapCentresOnTheFirm() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationInMapActivity.class)
				.putExtra("lat", "40.0052").putExtra("lon", "116.3312")
				.putExtra("name", "好包装文具店").putExtra("address", "北京市海淀区成府路35号");
		LocationInMapActivity map = Robolectric.buildActivity(LocationInMapActivity.class, intent).setup().get();
		// Idling lets the map lay out and apply its centre.
		idle(10);
		MapView view = (MapView) map.findViewById(R.id.bmapsView);
		Point firm = view.getMap().getProjection().toScreenLocation(new LatLng(40.0052, 116.3312));
		// The firm projects to the view's centre. The width check below keeps a zero-size view,
		// where every point would land at (0,0), from passing.
		assertEquals(new Point(view.getWidth() / 2, view.getHeight() / 2), firm);
		assertTrue(view.getWidth() > 0);
		assertEquals("好包装文具店", text(map.findViewById(R.id.header_bar), R.id.title));
	}
}
