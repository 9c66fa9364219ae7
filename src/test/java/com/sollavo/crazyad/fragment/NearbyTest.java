/*
 * Hosts NearbyFragment and checks its two views of nearby merchants: the auto-turning carousel of
 * recommended ones and the paged list. It drives both with synthetic touch events. A tap in either
 * place starts MerchantDetailsActivity with the merchant as a parcelable extra, which
 * openedMerchant reads back. The details screen is then built straight from a merchant fetched
 * over HTTP, and its login-gated share is checked before and after logging in.
 */
package com.sollavo.crazyad.fragment;

import static com.sollavo.crazyad.StandIns.await;
import static com.sollavo.crazyad.StandIns.host;
import static com.sollavo.crazyad.StandIns.loggedInMember;
import static com.sollavo.crazyad.activity.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.cloudsdk.social.share.SocialShare;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.activity.LoginActivity;
import com.sollavo.crazyad.activity.MerchantDetailsActivity;
import com.sollavo.crazyad.im.PicDetailActivity;
import com.sollavo.crazyad.model.MerchantModel;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.widget.ChildViewPager;
import com.sollavo.crazyad.widget.MerchantListView;

/** J28: nearby merchants, the top ones in the carousel and all of them in the paged list, and their details. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
	private static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		// A single-pointer event at x = 100 is recycled once dispatched.
		MotionEvent event = MotionEvent.obtain(now, now, action, 100, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static MerchantModel openedMerchant(FragmentActivity host) {
		Intent details = shadowOf(host).getNextStartedActivity();
		assertEquals(MerchantDetailsActivity.class.getName(), details.getComponent().getClassName());
		return (MerchantModel) details.getParcelableExtra("ad_model");
	}

	@Test
	public void carouselShowsTopMerchantsTurnsByItselfAndOpensDetails() throws Exception {
		loggedInMember("nb1234");
		FragmentActivity host = host(new NearbyFragment());
		ChildViewPager carousel = (ChildViewPager) host.findViewById(R.id.recommend);
		// 6 pages = 4 merchants plus 2 wrap copies, which is why there are 4 dots.
		await(() -> carousel.getAdapter() != null && carousel.getAdapter().getCount() == 6);
		LinearLayout dots = (LinearLayout) host.findViewById(R.id.page_indicator);
		assertEquals(4, dots.getChildCount());
		// Each 6-second idle turns the carousel one page: to item 1, then to item 2.
		idle(6000);
		assertEquals(1, carousel.getCurrentItem());
		idle(6000);
		assertEquals(2, carousel.getCurrentItem());
		// Item 2 is the second merchant, so dot 1 carries the current-page drawable.
		assertEquals(R.drawable.ic_current_page_indicator_hollow,
				shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());

		// A down and an up at the same point make a tap, which opens the merchant on the current
		// page.
		touch(carousel, MotionEvent.ACTION_DOWN, 50);
		touch(carousel, MotionEvent.ACTION_UP, 50);
		assertEquals("老北京炸酱面", openedMerchant(host).getName());
	}

	/** Pulls the list up from its last row, as a finger does. */
	private static void pullUp(MerchantListView merchants) {
		ListView list = merchants.getRefreshableView();
		// Selecting count - 2 brings the last rows on screen, so the drag starts at the end of the
		// list.
		list.setSelection(list.getCount() - 2);
		idle(100);
		touch(merchants, MotionEvent.ACTION_DOWN, 200);
		// The small moves from 200 to 170 to 165 start the drag, and the jump to -300 pulls far
		// past the end so that a load starts.
		touch(merchants, MotionEvent.ACTION_MOVE, 170);
		touch(merchants, MotionEvent.ACTION_MOVE, 165);
		touch(merchants, MotionEvent.ACTION_MOVE, -300);
		touch(merchants, MotionEvent.ACTION_UP, -300);
	}

	@Test
	public void merchantListPagesNearestFirstAndOpensDetails() throws Exception {
		loggedInMember("nb1234");
		FragmentActivity host = host(new NearbyFragment());
		MerchantListView merchants = (MerchantListView) host.findViewById(R.id.lv_ad);
		ListView list = merchants.getRefreshableView();
		// The wrapped adapter's count leaves out the header, so 20 is the first page.
		await(() -> list.getAdapter() != null && ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 20);
		// Position 1 skips the header and holds the nearest merchant.
		assertEquals("鲜果坊", ((MerchantModel) list.getItemAtPosition(1)).getName());
		pullUp(merchants);
		// The second page adds 2 merchants, for 22. The idle lets that refresh settle before the
		// next pull.
		await(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 22);
		idle(1000);
		pullUp(merchants);
		await(() -> host.getString(R.string.no_more_data).equals(ShadowToast.getTextOfLatestToast()));

		// Position 1 again, since the header is counted in list positions.
		list.performItemClick(null, 1, 0);
		assertEquals("鲜果坊", openedMerchant(host).getName());
	}

	@Test
	public void detailsShowTheMerchantItsPicturesAndShare() throws Exception {
		// Asks for page 1 of the recommended merchants with a page size of 1, to get one merchant
		// to pass to the screen.
		String reply = HttpClientUtils.sendPostRequest("http://app.adservice.example/app/firms_listRecommFirms.do",
				new HttpClientUtils.MyHttpParams().add("lbs", "40.033912,116.320056").add("pageNo", "1").add("pageSize", "1"));
		MerchantModel merchant = new MerchantModel().getModelListByJson(new JSONObject(reply)).get(0);
		// An empty model counts as logged out, so the benefit button leads to login.
		PersonalInfoModel.sPerson = new PersonalInfoModel();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MerchantDetailsActivity.class).putExtra("ad_model", merchant);
		MerchantDetailsActivity details = Robolectric.buildActivity(MerchantDetailsActivity.class, intent).setup().get();
		assertEquals("鲜果坊", ((TextView) details.findViewById(R.id.name)).getText().toString());
		assertEquals("电话：010-63000001", ((TextView) details.findViewById(R.id.tel)).getText().toString());
		assertEquals("地址：北京市海淀区中关村大街10号", ((TextView) details.findViewById(R.id.address)).getText().toString());
		ImageView top = (ImageView) details.findViewById(R.id.top_pic);
		// Waits for the top picture to load as a 240 px wide bitmap.
		await(() -> ((BitmapDrawable) top.getDrawable()).getBitmap().getWidth() == 240);

		LinearLayout gallery = (LinearLayout) details.findViewById(R.id.gallery);
		assertEquals(2, gallery.getChildCount());
		// The second gallery picture opens PicDetailActivity with its own URL.
		gallery.getChildAt(1).performClick();
		Intent pic = shadowOf(details).getNextStartedActivity();
		assertEquals(PicDetailActivity.class.getName(), pic.getComponent().getClassName());
		assertEquals("http://app.vendor.example/pics/m01_2.jpg", pic.getStringExtra("picURL"));

		details.findViewById(R.id.benifit_btn).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
		loggedInMember("nb1234");
		details.findViewById(R.id.benifit_btn).performClick();
		// Once logged in, the share goes through, and its content carries the merchant's name as
		// its title.
		await(() -> "分享成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("鲜果坊", SocialShare.sLastShareContent.getTitle());
	}
}

