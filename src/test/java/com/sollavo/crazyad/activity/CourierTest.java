package com.sollavo.crazyad.activity;

import static com.sollavo.crazyad.StandIns.await;
import static com.sollavo.crazyad.StandIns.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.StandIns;
import com.sollavo.crazyad.model.CourierCommentModel;
import com.sollavo.crazyad.model.CourierModel;
import com.sollavo.crazyad.model.MyPrivateOdersModel;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.utils.SharePreferenceUtil;
import com.sollavo.crazyad.widget.CourierCommentListView;
import com.sollavo.crazyad.widget.CourierListView;

/** J18 the couriers tab and J19 courier detail, against the app-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CourierTest {
	@Before
	public void loggedOut() {
		PersonalInfoModel.reset();
	}

	/** The rows of the list that hold items of the class (the pull loaders hold none). */
	private static <T> List<T> rows(PullToRefreshAdapterViewBase<ListView> list, Class<T> type) {
		List<T> rows = new ArrayList<T>();
		ListView inner = list.getRefreshableView();
		for (int i = 0; i < inner.getCount(); i++) {
			if (type.isInstance(inner.getItemAtPosition(i)))
				rows.add(type.cast(inner.getItemAtPosition(i)));
		}
		return rows;
	}

	private static List<String> names(CourierListView list) {
		List<String> names = new ArrayList<String>();
		for (CourierModel c : rows(list, CourierModel.class))
			names.add(c.getName());
		return names;
	}

	/** The couriers tab of a new main screen. */
	private static MainActivity couriersTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioGroup) main.findViewById(R.id.rg_nav_content)).getChildAt(1).performClick();
		MainActivityTest.idle(500);
		return main;
	}

	/** Opens one of the bar's dropdowns and picks an entry. */
	private static void pick(Activity a, int container, int position) {
		a.findViewById(container).performClick();
		// The latest popup is the dropdown the click just opened. Picking entry 0 of the company
		// dropdown later widens the list again.
		ListView entries = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.listview);
		// The item click is made with no view and with the id equal to the position.
		entries.performItemClick(null, position, position);
	}

	@Test
	public void filtersAreKeptAndNarrowTheCourierList() throws Exception {
		MainActivity main = couriersTab();
		final CourierListView list = (CourierListView) main.findViewById(R.id.courier_list);
		final List<String> onDuty = Arrays.asList("张伟", "李强", "王芳", "赵磊", "刘洋", "孙丽");
		// The unfiltered list loads on a worker thread, so the test waits for all six couriers on
		// duty.
		await(() -> names(list).equals(onDuty));
		pick(main, R.id.company_filter_container, 1);
		await(() -> names(list).equals(Arrays.asList("张伟", "孙丽")));
		pick(main, R.id.price_filter_container, 2);
		await(() -> names(list).equals(Arrays.asList("张伟")));
		String[] kept = new SharePreferenceUtil(main, "express_filters").getExpressFilters();
		// copyOfRange(kept, 1, 4) takes elements 1 to 3: company, price and weight, in that order.
		// Element 0 is not checked.
		assertArrayEquals(new String[] { "顺丰速运", "10元以下", "全部重量" }, Arrays.copyOfRange(kept, 1, 4));

		MainActivity again = couriersTab();
		final CourierListView list2 = (CourierListView) again.findViewById(R.id.courier_list);
		// The new screen restores both labels and the filtered list from the saved filters.
		assertEquals("顺丰速运", text(again, R.id.company_filter));
		assertEquals("10元以下", text(again, R.id.price_filter));
		await(() -> names(list2).equals(Arrays.asList("张伟")));
		pick(again, R.id.weight_filter_container, 2);
		await(() -> names(list2).equals(Arrays.asList("张伟")));
		pick(again, R.id.company_filter_container, 0);
		// Setting the company back to entry 0 keeps the price filter, which leaves four couriers.
		await(() -> names(list2).equals(Arrays.asList("张伟", "王芳", "赵磊", "刘洋")));

		ListView rows = list2.getRefreshableView();
		int row = 0;
		// Walks positions to the row holding that courier, because header rows shift the
		// positions. Earlier started intents are cleared so the next one is the click's.
		while (!(rows.getItemAtPosition(row) instanceof CourierModel && "王芳".equals(((CourierModel) rows.getItemAtPosition(row)).getName())))
			row++;
		shadowOf(again).clearNextStartedActivities();
		rows.performItemClick(null, row, row);
		Intent detail = shadowOf(again).getNextStartedActivity();
		assertEquals(CourierDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The click passes the whole CourierModel under "model", carrying id 3.
		CourierModel model = detail.getParcelableExtra("model");
		assertEquals(3, model.getId());
		assertEquals("王芳", model.getName());
	}

	@Test
	public void aPullWhileTheFilteredListLoadsAddsNoRowTwice() throws Exception {
		MainActivity main = couriersTab();
		final CourierListView list = (CourierListView) main.findViewById(R.id.courier_list);
		await(() -> names(list).size() == 6);
		pick(main, R.id.company_filter_container, 1);
		// The pull is made while the filtered reload is still running. After the list settles, an
		// extra second of waiting and idling checks that the pull's load did not append the same
		// couriers again.
		StandIns.pullUp(list);
		await(() -> names(list).equals(Arrays.asList("张伟", "孙丽")));
		Thread.sleep(1000);
		MainActivityTest.idle(100);
		assertEquals(Arrays.asList("张伟", "孙丽"), names(list));
	}

	private static CourierDetailActivity detail(Intent intent) {
		return Robolectric.buildActivity(CourierDetailActivity.class, intent).setup().get();
	}

	private static int comments(CourierCommentListView list) {
		return rows(list, CourierCommentModel.class).size();
	}

	@Test
	public void detailLoadsTheCourierByIdAndPagesItsComments() throws Exception {
		// The id goes as a string extra; content stays hidden until the courier has loaded.
		final CourierDetailActivity detail = detail(new Intent().putExtra("courier_id", "1"));
		await(() -> detail.findViewById(R.id.content).getVisibility() == View.VISIBLE);
		assertEquals("张伟", text(detail, R.id.tv_name));
		assertEquals("顺丰速运", text(detail, R.id.tv_company));
		assertEquals("北京", text(detail, R.id.tv_city));
		// Price and order count are shown through format strings, with the values passed as
		// strings.
		assertEquals(detail.getString(R.string.courier_price_in_detail, "10"), text(detail, R.id.tv_price));
		assertEquals(detail.getString(R.string.courier_order_counts, "238"), text(detail, R.id.tv_order_counts));

		final CourierCommentListView list = (CourierCommentListView) detail.findViewById(R.id.courier_list);
		// The first page holds 20 comments and one pull adds the last one. A further pull finds
		// none, shows the toast and keeps 21.
		await(() -> comments(list) == 20);
		StandIns.pullUp(list);
		await(() -> comments(list) == 21);
		StandIns.pullUp(list);
		await(() -> "没有更多评论了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(21, comments(list));
	}

	@Test
	public void detailShowsAGivenCourierAndTellsWhenNoneLoads() throws Exception {
		CourierModel model = new CourierModel();
		model.setId(3);
		model.setName("王芳");
		final CourierDetailActivity given = detail(new Intent().putExtra("model", model));
		// A model passed in is shown at once without waiting. Its comment list afterwards ends up
		// hidden.
		assertEquals(View.VISIBLE, given.findViewById(R.id.content).getVisibility());
		assertEquals("王芳", text(given, R.id.tv_name));
		await(() -> given.findViewById(R.id.courier_list).getVisibility() == View.GONE);

		// An unknown id shows loading_fail and leaves content INVISIBLE, not GONE.
		final CourierDetailActivity missing = detail(new Intent().putExtra("courier_id", "999"));
		await(() -> missing.findViewById(R.id.loading_fail).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, missing.findViewById(R.id.content).getVisibility());
	}

	@Test
	public void reserveAfterLoginPutsTheOrderInMyOrders() throws Exception {
		final CourierDetailActivity detail = detail(new Intent().putExtra("courier_id", "2"));
		await(() -> detail.findViewById(R.id.content).getVisibility() == View.VISIBLE);
		shadowOf(detail).clearNextStartedActivities();
		// While logged out, reserving opens LoginActivity instead of sending an order.
		detail.findViewById(R.id.reserve_button).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

		String phone = StandIns.newMember("pass01");
		StandIns.logIn(phone, "pass01");
		detail.findViewById(R.id.reserve_button).performClick();
		await(detail::isFinishing);
		assertEquals("已发送预约订单", ShadowToast.getTextOfLatestToast());
		JSONObject reply = ExpressServiceTest.orders(PersonalInfoModel.sPerson.getId());
		List<MyPrivateOdersModel> orders = MyPrivateOdersModel.getModelListByJson(reply);
		assertEquals(1, orders.size());
		assertEquals(2, orders.get(0).getExpressId());
		assertEquals("李强", orders.get(0).getExpressName());
		assertEquals(phone, orders.get(0).getReceivePhone());
		assertEquals(0, orders.get(0).getStatus());
		assertEquals(0, orders.get(0).getType());
	}
}
