/*
 * Drives the wallet screens end to end: the points exchange and recharge screens are opened from
 * the personal center, and the transfer history screen is opened alone. Each screen is built from
 * the intent the personal center started, or from no intent. Each test logs in first, and the
 * later steps depend on the server's reply to that login. After an exchange or a paid recharge,
 * the test hands RESULT_OK back to the personal center and waits until its refreshed balance and
 * points show the change. Paging and the empty case of the transfer history are checked through
 * its pull-to-refresh list.
 */
package com.sollavo.crazyad.activity;

import static com.sollavo.crazyad.StandIns.await;
import static com.sollavo.crazyad.StandIns.items;
import static com.sollavo.crazyad.StandIns.text;
import static com.sollavo.crazyad.StandIns.toast;
import static com.sollavo.crazyad.StandIns.type;
import static com.sollavo.crazyad.activity.ProfileTest.logIn;
import static com.sollavo.crazyad.activity.ProfileTest.personalCenter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.PayService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.StandIns;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.model.TransferHistoryModel;

/** Points exchange (J13), recharge (J14), transfer history (J15). */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

	/** The personal center's balance and points once the refresh after a return from the screen has answered. */
	private static void returnTo(MainActivity main, Intent started, String balance, String points) throws Exception {
		// The result goes back for the very intent that started the screen, so MainActivity
		// handles the return as it would on a device, and then refreshes from the server.
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
		MainActivityTest.idle(1000);
		// The balance is compared with compareTo, so that "52" also matches a shown "52.00" or
		// "52.0". Points are compared as exact strings.
		await(() -> new BigDecimal(balance).compareTo(new BigDecimal(text(main, R.id.account_balance))) == 0
				&& points.equals(text(main, R.id.points)));
	}

	@Test
	public void exchangedPointsShowInPersonalCenterOnReturn() throws Exception {
		logIn("13800000003", "333333");
		MainActivity main = personalCenter();
		// The starting values are read from the screen, so the expected totals hold whatever
		// earlier tests left on this shared account.
		int points = Integer.parseInt(text(main, R.id.points));
		BigDecimal balance = new BigDecimal(text(main, R.id.account_balance));
		main.findViewById(R.id.points_exchange).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		PointsExchangeActivity exchange = Robolectric.buildActivity(PointsExchangeActivity.class, started).setup().get();
		// At 2000 points per yuan, 4000 points give 2 yuan, and the screen shows this before
		// anything is sent.
		type(exchange, R.id.points_num, "4000");
		assertEquals("可兑换：2元", text(exchange, R.id.cash_num));
		exchange.findViewById(R.id.exchange_btn).performClick();
		await(toast("兑换成功"));
		assertTrue(exchange.isFinishing());
		// For example, a start of 10.5 yuan and 6000 points must end at 12.5 yuan and 2000 points.
		returnTo(main, started, balance.add(new BigDecimal(2)).toString(), String.valueOf(points - 4000));
	}

	@Test
	public void exchangeKeepsToWholeMultiplesOfThePointsHeldAndOffersRecharge() throws Exception {
		logIn("13800000003", "333333");
		PointsExchangeActivity exchange = Robolectric.buildActivity(PointsExchangeActivity.class).setup().get();
		View button = exchange.findViewById(R.id.exchange_btn);
		// With nothing typed, the first click only gives the prompt toast.
		button.performClick();
		assertEquals("请输入要兑换的金额", ShadowToast.getTextOfLatestToast());
		type(exchange, R.id.points_num, "3000");
		button.performClick();
		// 3000 is not a whole multiple of 2000, so it is refused before any request is made.
		assertEquals("积分必须是2000的整数倍", ShadowToast.getTextOfLatestToast());

		// 2000000 is a valid multiple but more than the account holds, so the shortage dialog
		// opens instead of a toast, and its cancel button leads on to recharge.
		type(exchange, R.id.points_num, "2000000");
		button.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("账户余额不足啦", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		dialog.findViewById(R.id.cancel).performClick();
		assertEquals(RechargeActivity.class.getName(),
				shadowOf(exchange).getNextStartedActivity().getComponent().getClassName());

		// Raising only the local points lets the screen's own check pass, so the request reaches
		// the server, which still refuses it, and the screen stays open.
		PersonalInfoModel.sPerson.setCurrentPoint("2000000");
		button.performClick();
		await(toast("积分不足"));
		assertFalse(exchange.isFinishing());
	}

	@Test
	public void paidRechargeIsCreditedAndShownOnReturnWhileUnpaidChangesNothing() throws Exception {
		// A fresh member starts with a balance of 0 and 0 points.
		logIn(StandIns.newMember("pass01"), "pass01");
		MainActivity main = personalCenter();
		assertEquals("0", text(main, R.id.account_balance));
		main.findViewById(R.id.recharge).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class, started).setup().get();
		type(recharge, R.id.cash_num, "50");
		recharge.findViewById(R.id.next_step).performClick();
		MainActivityTest.idle(600);
		assertTrue(recharge.findViewById(R.id.step2).isShown());
		// Fifty yuan with no discount comes to a payment of 50.0.
		assertEquals("充值50元，优惠0.0元，需支付50.0元", text(recharge, R.id.amount_tips));
		recharge.findViewById(R.id.alipay).performClick();
		// Unless answerPaid(true) is set, the payment reports as unfinished, so the failure toast
		// shows and nothing is credited.
		recharge.findViewById(R.id.pay).performClick();
		await(toast("支付未完成，充值失败"));
		assertFalse(recharge.isFinishing());

		// The next payment reports success. The flag is reset in finally so that later tests see
		// unpaid payments again, even if the await fails.
		PayService.answerPaid(true);
		try {
			recharge.findViewById(R.id.pay).performClick();
			await(toast("充值成功"));
		} finally {
			PayService.answerPaid(false);
		}
		assertTrue(recharge.isFinishing());
		// The balance goes from 0 to 50, and the points stay at 0.
		returnTo(main, started, "50", "0");
	}

	@Test
	public void rechargeTakesAnAmountOfFourIntegerDigitsAndPaysByAlipayOnly() throws Exception {
		logIn("13800000003", "333333");
		RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
		EditText cash = (EditText) recharge.findViewById(R.id.cash_num);
		recharge.findViewById(R.id.next_step).performClick();
		assertEquals("请输入支付金额", ShadowToast.getTextOfLatestToast());
		int shown = ShadowToast.shownToastCount();
		// A lone "." counts as no amount: exactly one more toast with the same prompt, and step 2
		// stays hidden.
		cash.setText(".");
		recharge.findViewById(R.id.next_step).performClick();
		assertEquals(shown + 1, ShadowToast.shownToastCount());
		assertEquals("请输入支付金额", ShadowToast.getTextOfLatestToast());
		assertFalse(recharge.findViewById(R.id.step2).isShown());
		cash.setText("123");
		// The fifth integer digit is refused, so the text stays "1234".
		cash.getText().append("4");
		cash.getText().append("5");
		assertEquals("1234", cash.getText().toString());
		cash.setText("12.3");
		// A second decimal digit is refused, so "12.3" stays as it is.
		cash.getText().append("4");
		assertEquals("12.3", cash.getText().toString());

		recharge.findViewById(R.id.next_step).performClick();
		recharge.findViewById(R.id.accountBalance).performClick();
		// The balance option shows the current money in its label, but choosing it and paying
		// still gives the Alipay-only toast.
		assertEquals("账户余额支付（余额" + PersonalInfoModel.sPerson.getCurrentMoney() + "元）",
				text(recharge, R.id.accountBalance));
		recharge.findViewById(R.id.pay).performClick();
		assertEquals("请选择支付宝支付", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void transferHistoryLoadsNextPageOnPullUp() throws Exception {
		logIn("13800000003", "333333");
		TransferHistoryActivity history = Robolectric.buildActivity(TransferHistoryActivity.class).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) history.findViewById(R.id.lv_answer_history);
		// The first page holds 10 records.
		await(() -> items(list, TransferHistoryModel.class).size() == 10);
		ListView inner = list.getRefreshableView();
		// The list's adapter counts the header rows the pull-to-refresh list adds, so the first
		// record sits at getHeaderViewsCount().
		View first = inner.getAdapter().getView(inner.getHeaderViewsCount(), null, inner);
		assertEquals("5.00元", ((TextView) first.findViewById(R.id.money)).getText().toString());
		assertEquals("时间：2026-11-28 10:00", ((TextView) first.findViewById(R.id.time)).getText().toString());
		assertEquals("余额：3.00元", ((TextView) first.findViewById(R.id.balance)).getText().toString());
		assertEquals("支付宝账号：xiaohong@example.com", ((TextView) first.findViewById(R.id.alipay_no)).getText().toString());
		// The second page adds the last 2 records, for 12 in all.
		StandIns.pullUp(list);
		await(() -> items(list, TransferHistoryModel.class).size() == 12);
		// A third pull finds nothing: the no-more-data toast shows and the count stays at 12.
		StandIns.pullUp(list);
		await(toast(history.getString(R.string.no_more_data)));
		assertEquals(12, items(list, TransferHistoryModel.class).size());
	}

	@Test
	public void emptyTransferHistoryShowsItsTip() throws Exception {
		logIn(StandIns.newMember("pass01"), "pass01");
		TransferHistoryActivity history = Robolectric.buildActivity(TransferHistoryActivity.class).setup().get();
		// A fresh member has no transfers, so the tip shows and the list is gone.
		await(() -> history.findViewById(R.id.tips).isShown());
		assertEquals("尚无转账记录", text(history, R.id.tips));
		assertEquals(View.GONE, history.findViewById(R.id.lv_answer_history).getVisibility());
	}
}
