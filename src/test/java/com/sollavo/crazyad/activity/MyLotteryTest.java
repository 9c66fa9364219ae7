/*
 * Checks a member's list of lottery wins and the form that sends receiver info for one prize,
 * against the lottery server. winRow looks up a win by prize id in the inner ListView, because
 * rows load asynchronously and their positions are not fixed. fill types a name and an address and
 * presses submit. The first test follows a win from its list row to the submitted form and reads
 * the stored info back from the server. The second covers a member with no wins and the two ways
 * the form refuses a submission.
 */
package com.sollavo.crazyad.activity;

import static com.sollavo.crazyad.StandIns.await;
import static com.sollavo.crazyad.StandIns.text;
import static com.sollavo.crazyad.StandIns.toast;
import static com.sollavo.crazyad.activity.ProfileTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.StandIns;
import com.sollavo.crazyad.model.LotteryModel;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.widget.MyLotteryListView;

/** My lottery wins and the receiver info sent for one (J16). */
@RunWith(RobolectricTestRunner.class)
public class MyLotteryTest {
	/** The list position of the win of the prize, or -1. */
	private static int winRow(ListView inner, String prizeId) {
		// getCount includes any header or footer rows. The instanceof check skips them, so the
		// returned index is a list position that can go straight to getView.
		for (int i = 0; i < inner.getCount(); i++) {
			Object item = inner.getItemAtPosition(i);
			if (item instanceof LotteryModel && prizeId.equals(((LotteryModel) item).getId()))
				return i;
		}
		return -1;
	}

	private static void fill(SubmitReceiverInfoActivity submit, String name, String address) {
		((EditText) submit.findViewById(R.id.name)).setText(name);
		((EditText) submit.findViewById(R.id.address)).setText(address);
		submit.findViewById(R.id.submit).performClick();
	}

	@Test
	public void winListedAndReceiverInfoKeptWithIt() throws Exception {
		logIn("13800000003", "333333");
		MyLotteryActivity mine = Robolectric.buildActivity(MyLotteryActivity.class).setup().get();
		ListView inner = ((MyLotteryListView) mine.findViewById(R.id.lottery_list)).getRefreshableView();
		// Waits until both prize 6 and prize 7 appear, so loading has reached them before any row
		// is inflated.
		await(() -> winRow(inner, "6") >= 0 && winRow(inner, "7") >= 0);
		View row = inner.getAdapter().getView(winRow(inner, "6"), null, inner);
		assertEquals("新年抽奖", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("奖品：电动牙刷一支", ((TextView) row.findViewById(R.id.content)).getText().toString());
		assertEquals("2000积分", ((TextView) row.findViewById(R.id.price)).getText().toString());
		// The row's lottery button starts the receiver form and passes the prize id as an extra.
		row.findViewById(R.id.lottery).performClick();
		Intent started = shadowOf(mine).getNextStartedActivity();
		assertEquals(SubmitReceiverInfoActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("6", started.getStringExtra("prizeId"));

		SubmitReceiverInfoActivity submit = Robolectric.buildActivity(SubmitReceiverInfoActivity.class, started)
				.setup().get();
		// The phone field is filled in from the logged-in member's login code.
		assertEquals("13800000003", text(submit, R.id.phone));
		fill(submit, "李小红", "北京市海淀区中关村大街1号");
		await(toast("提交成功，我们会尽快安排发货"));
		assertTrue(submit.isFinishing());
		// Asks the server for this member's wins and takes the first one. The assertions below
		// show that the submitted name and address are now stored on win 6.
		JSONObject win = new JSONObject(HttpClientUtils.sendPostRequest(
				"http://app.lottery.example/app/AppFindWinPrizeByUser.do",
				new HttpClientUtils.MyHttpParams().add("code", "13800000003"))).getJSONArray("data").getJSONObject(0);
		assertEquals("6", win.getString("id"));
		assertEquals("李小红", win.getString("userName"));
		assertEquals("北京市海淀区中关村大街1号", win.getString("address"));
		assertEquals("13800000003", win.getString("phone"));
	}

	@Test
	public void noWinsTellsSoAndReceiverInfoNeedsAllFieldsAndTheWin() throws Exception {
		// A fresh member has no wins, so the list finds no data.
		logIn(StandIns.newMember("pass01"), "pass01");
		MyLotteryActivity mine = Robolectric.buildActivity(MyLotteryActivity.class).setup().get();
		await(toast(mine.getString(R.string.no_more_data)));

		SubmitReceiverInfoActivity submit = Robolectric.buildActivity(SubmitReceiverInfoActivity.class,
				new Intent().putExtra("prizeId", "1")).setup().get();
		// A name made only of whitespace is refused before any request is sent.
		fill(submit, " ", "北京市");
		assertEquals("请完善您的收货信息", ShadowToast.getTextOfLatestToast());
		fill(submit, "张三", "北京市");
		// Prize 1 is not a win of this member, so the server refuses the form and the screen stays
		// open.
		await(toast("您没有中得该奖品"));
		assertFalse(submit.isFinishing());
	}
}
