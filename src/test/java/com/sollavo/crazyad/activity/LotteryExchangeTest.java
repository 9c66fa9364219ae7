/*
 * Exercises LotteryFragment, the exchange page of LotteryContainerAdapter, ConfirmExchangeActivity
 * and ExchangeHistoryActivity with a seeded member, reading rows and dialogs the way a user sees
 * them. Fragments sit in a bare FragmentActivity, lists are read through their unwrapped adapter,
 * and each asynchronous step is polled with await: titles for loaded lists, dialog for
 * MyAlertDialog titles, toast for messages. held logs in again to read balances, so a charge is
 * checked on the server side by comparing BigDecimal values before and after. The @Before clears
 * the member, so each test starts logged out.
 */
package com.sollavo.crazyad.activity;

import static com.sollavo.crazyad.StandIns.await;
import static com.sollavo.crazyad.StandIns.started;
import static com.sollavo.crazyad.StandIns.text;
import static com.sollavo.crazyad.StandIns.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.StandIns;
import com.sollavo.crazyad.adapter.LotteryContainerAdapter;
import com.sollavo.crazyad.fragment.LotteryFragment;
import com.sollavo.crazyad.model.PersonalInfoModel;

/** J29 lottery and J30 exchange, against the app-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LotteryExchangeTest {
	/** The seeded member with cash and points; one of the winners of the drawn prize "电影票". */
	private static final String PHONE = "13800000004", PWD = "lucky3";

	@Before
	public void loggedOut() {
		PersonalInfoModel.reset();
	}

	/** The fragment alone in a plain FragmentActivity. */
	private static FragmentActivity host(Fragment fragment) {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// android.R.id.content is the window's content container, so the fragment's view fills the
		// activity.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// Runs the commit now instead of on a later looper pass, so the fragment's views can be
		// found as soon as host returns.
		host.getSupportFragmentManager().executePendingTransactions();
		return host;
	}

	private static ListAdapter rows(PullToRefreshListView list) {
		ListAdapter a = list.getRefreshableView().getAdapter();
		// The inner ListView wraps its adapter in a HeaderViewListAdapter when it has headers or
		// footers; unwrapping makes positions count items only.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static List<String> titles(PullToRefreshListView list) {
		List<String> titles = new ArrayList<String>();
		ListAdapter a = rows(list);
		// The adapter is null until the list gets one, so titles returns an empty list and await
		// keeps polling.
		for (int i = 0; a != null && i < a.getCount(); i++)
			titles.add(text(a.getView(i, null, list.getRefreshableView()), R.id.title));
		return titles;
	}

	/** A fresh row view of the item with that title, bound as the list binds it. */
	private static View row(PullToRefreshListView list, String title) {
		// Fails with the title as message when no row has it; with duplicate titles the first one
		// is used.
		int i = titles(list).indexOf(title);
		assertTrue(title, i >= 0);
		// Each call binds a new view; a view kept by a test keeps the listener it was bound with,
		// which the drawn row relies on after login.
		return rows(list).getView(i, null, list.getRefreshableView());
	}

	/** The latest MyAlertDialog once its title is the one given. */
	private static Dialog dialog(final String title) throws Exception {
		await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Checks the title view exists before reading it, since the latest dialog may lack
			// one; matching the title keeps an earlier dialog from being taken.
			return d != null && d.findViewById(R.id.title) != null && title.equals(text(d.getWindow().getDecorView(), R.id.title));
		});
		return ShadowDialog.getLatestDialog();
	}

	private static String message(Dialog d) {
		return text(d.getWindow().getDecorView(), R.id.message);
	}

	/** One of the member's balances as the stand-in keeps it, read back through a fresh login. */
	private static BigDecimal held(String key) throws Exception {
		// BigDecimal keeps amounts exact and compareTo ignores scale, so "100.00" minus 2 compares
		// equal to "98.00".
		return new BigDecimal(new JSONObject(StandIns.login(PHONE, PWD)).getJSONObject("memberInfo").getString(key));
	}

	@Test
	public void lotteryListsPrizesTellsTheUndrawnAndShowsWinners() throws Exception {
		FragmentActivity host = host(new LotteryFragment());
		final PullToRefreshListView list = (PullToRefreshListView) host.findViewById(R.id.lottery_list);
		// Waits for all seven titles in this exact order, which also proves the first load has
		// ended.
		await(() -> titles(list).equals(Arrays.asList("蓝牙耳机", "笔记本电脑", "充电宝", "智能手表", "电影票", "新年抽奖", "双十二抽奖")));
		View open = row(list, "蓝牙耳机");
		// Cash prices show with two decimals and 元, point prices as a whole number with 积分.
		assertEquals("2.00元", text(open, R.id.price));
		assertEquals(host.getString(R.string.lottery), text(open, R.id.lottery));
		assertEquals("200积分", text(row(list, "充电宝"), R.id.price));

		// A prize not yet drawn answers the click with a toast only.
		row(list, "智能手表").findViewById(R.id.lottery).performClick();
		assertEquals("还未开奖，敬请关注", ShadowToast.getTextOfLatestToast());

		View drawn = row(list, "电影票");
		assertEquals(host.getString(R.string.lottery_list), text(drawn, R.id.lottery));
		drawn.findViewById(R.id.lottery).performClick();
		Dialog winners = dialog("中奖名单");
		// Logged out, winners' numbers are masked, the message says the viewer is not on the list,
		// and the ok button is hidden.
		assertTrue(message(winners), message(winners).contains("1. 138****0002\n  2. 138****0004\n"));
		assertTrue(message(winners).contains("中奖名单里没有你哦"));
		assertEquals(View.GONE, winners.findViewById(R.id.ok).getVisibility());
		winners.findViewById(R.id.cancel).performClick();

		StandIns.logIn(PHONE, PWD);
		// The same row view, bound before login, now shows the member's own number unmasked as
		// winner 2.
		drawn.findViewById(R.id.lottery).performClick();
		winners = dialog("中奖名单");
		assertTrue(message(winners), message(winners).contains("2. 13800000004\n"));
		assertTrue(message(winners).contains("中奖啦！恭喜您，快去领奖吧。"));
		shadowOf(host).clearNextStartedActivities();
		// Ok on the winners dialog opens SubmitReceiverInfoActivity with the prize's id.
		winners.findViewById(R.id.ok).performClick();
		Intent claim = shadowOf(host).getNextStartedActivity();
		assertEquals(SubmitReceiverInfoActivity.class.getName(), claim.getComponent().getClassName());
		assertEquals("5", claim.getStringExtra("prizeId"));
	}

	@Test
	public void playingAsksLoginThenBalanceThenConfirmsAndCharges() throws Exception {
		FragmentActivity host = host(new LotteryFragment());
		final PullToRefreshListView list = (PullToRefreshListView) host.findViewById(R.id.lottery_list);
		await(() -> titles(list).size() == 7);
		shadowOf(host).clearNextStartedActivities();
		row(list, "蓝牙耳机").findViewById(R.id.lottery).performClick();
		// A logged-out click goes to LoginActivity with the need-login toast and no dialog.
		assertEquals(LoginActivity.class.getName(), started(host));
		assertEquals(host.getString(R.string.need_login_first), ShadowToast.getTextOfLatestToast());

		StandIns.logIn(PHONE, PWD);
		row(list, "笔记本电脑").findViewById(R.id.lottery).performClick();
		// The member's 100.00 cash and 3000 points fall short of this prize, so the shortfall
		// dialog appears instead of a confirm.
		Dialog notEnough = dialog("账户余额不足啦");
		assertTrue(message(notEnough).startsWith("您的账户余额：100.00元\n您的积分余额：3000积分"));
		notEnough.findViewById(R.id.cancel).performClick();
		// Cancel on the shortfall dialog opens RechargeActivity instead of only closing it.
		assertEquals(RechargeActivity.class.getName(), started(host));

		BigDecimal before = held("currentMoney");
		row(list, "蓝牙耳机").findViewById(R.id.lottery).performClick();
		Dialog confirm = dialog("参加抽奖吗？");
		assertTrue(message(confirm).startsWith("参与本次抽奖需要2.00元"));
		confirm.findViewById(R.id.ok).performClick();
		// The thanks toast comes only after the server answers, so it is awaited.
		await(toast("感谢您的参与，请关注开奖时间"));
		// Exactly 2.00 must come off the cash balance, the amount the confirm dialog named.
		assertEquals(0, before.subtract(new BigDecimal("2")).compareTo(held("currentMoney")));
	}

	@Test
	public void exchangeInTheContainerConfirmsAndTheHistoryShowsIt() throws Exception {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ViewPager pager = new ViewPager(host);
		// The pager gets an id before its adapter, since fragment pages are added into a container
		// looked up by id.
		pager.setId(R.id.view_pager);
		host.setContentView(pager);
		pager.setAdapter(new LotteryContainerAdapter(host.getSupportFragmentManager()));
		MainActivityTest.idle(100);
		final PullToRefreshListView prizes = (PullToRefreshListView) pager.findViewById(R.id.lottery_list);
		await(() -> titles(prizes).size() == 7);
		// Page 1 is the exchange list; switching without animation lets a short idle create it.
		pager.setCurrentItem(1, false);
		MainActivityTest.idle(100);
		final PullToRefreshListView goods = (PullToRefreshListView) pager.findViewById(R.id.exchange_list);
		await(() -> titles(goods).equals(Arrays.asList("定制帆布袋", "同城寄件券", "保温杯")));
		View bag = row(goods, "定制帆布袋");
		assertEquals("500积分", text(bag, R.id.price));
		assertEquals("剩余：20份", text(bag, R.id.amount));

		shadowOf(host).clearNextStartedActivities();
		bag.findViewById(R.id.exchange).performClick();
		// Logged out, the exchange click leads to LoginActivity.
		assertEquals(LoginActivity.class.getName(), started(host));
		StandIns.logIn(PHONE, PWD);
		row(goods, "同城寄件券").findViewById(R.id.exchange).performClick();
		// This item has none left, so the click ends at a toast.
		assertEquals("来晚了，已经兑换完了", ShadowToast.getTextOfLatestToast());
		row(goods, "保温杯").findViewById(R.id.exchange).performClick();
		// This item costs more than the member holds, so only the shortfall dialog appears; the
		// dialog itself is not used further.
		dialog("账户余额不足啦");
		// The bag row was bound before login and must now open ConfirmExchangeActivity with the
		// item id and the shown price as extras.
		bag.findViewById(R.id.exchange).performClick();
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(ConfirmExchangeActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("1", intent.getStringExtra("id"));
		assertEquals("500积分", intent.getStringExtra("price"));

		BigDecimal before = held("currentPoint");
		// The captured intent is replayed into a real ConfirmExchangeActivity, so the extras
		// travel the same path as in the app.
		final ConfirmExchangeActivity confirm = Robolectric.buildActivity(ConfirmExchangeActivity.class, intent).setup().get();
		assertEquals("500积分", text(confirm.getWindow().getDecorView(), R.id.price));
		// The phone is filled in from the logged-in member.
		assertEquals(PHONE, text(confirm.getWindow().getDecorView(), R.id.phone));
		((EditText) confirm.findViewById(R.id.name)).setText("阿福");
		((EditText) confirm.findViewById(R.id.address)).setText("北京市东城区东四十条1号");
		confirm.findViewById(R.id.confirm).performClick();
		await(confirm::isFinishing);
		assertEquals("兑换成功，我们会尽快安排发货", ShadowToast.getTextOfLatestToast());
		// Exactly 500 points must come off the member's point balance.
		assertEquals(0, before.subtract(new BigDecimal("500")).compareTo(held("currentPoint")));

		ExchangeHistoryActivity history = Robolectric.buildActivity(ExchangeHistoryActivity.class).setup().get();
		final PullToRefreshListView made = (PullToRefreshListView) history.findViewById(R.id.exchange_history_list);
		// The seeded member's history must hold only this exchange.
		await(() -> titles(made).size() == 1);
		View first = rows(made).getView(0, null, made.getRefreshableView());
		assertEquals("定制帆布袋", text(first, R.id.title));
		assertEquals("阿福", text(first, R.id.name));
		assertEquals("北京市东城区东四十条1号", text(first, R.id.address));
		// Waits for the first load to end before pulling up, so the pull asks for a further page
		// instead of overlapping the load.
		await(() -> !made.isRefreshing());
		StandIns.pullUp(made);
		// The further page is empty, so the no_more_data toast appears and the single row stays.
		await(toast(history.getString(R.string.no_more_data)));
		assertEquals(1, titles(made).size());
	}

	@Test
	public void confirmRefusesBlankFieldsAndWhatTheServerRefusesAndAnEmptyHistoryShowsItsTip() throws Exception {
		// A new member has no exchanges, which the empty-history check at the end needs.
		StandIns.logIn(StandIns.newMember("pass01"), "pass01");
		// The price extra is only the text the screen shows.
		Intent soldOut = new Intent().putExtra("id", "2").putExtra("price", "5.00元");
		ConfirmExchangeActivity confirm = Robolectric.buildActivity(ConfirmExchangeActivity.class, soldOut).setup().get();
		((EditText) confirm.findViewById(R.id.name)).setText("小红");
		// With the address still empty, the click is refused with a toast.
		confirm.findViewById(R.id.confirm).performClick();
		assertEquals("请完善您的收货信息", ShadowToast.getTextOfLatestToast());
		((EditText) confirm.findViewById(R.id.address)).setText("北京市西城区西四2号");
		confirm.findViewById(R.id.confirm).performClick();
		await(toast("来晚了，已经兑换完了"));
		// A refusal from the server leaves the activity open, unlike a successful exchange.
		assertFalse(confirm.isFinishing());

		final ExchangeHistoryActivity history = Robolectric.buildActivity(ExchangeHistoryActivity.class).setup().get();
		// A member with no exchanges gets the tips view, and the list is hidden.
		await(() -> history.findViewById(R.id.tips).getVisibility() == View.VISIBLE);
		assertEquals("尚无兑换记录", text(history.getWindow().getDecorView(), R.id.tips));
		assertEquals(View.GONE, history.findViewById(R.id.exchange_history_list).getVisibility());
	}
}
