/*
 * Drives the More screen and the screens it opens under Robolectric, checking what each one shows
 * and does. The open helper clicks a More entry, asserts which activity the resulting intent
 * names, and then builds that activity from the same intent, so each later check runs on a live
 * instance. Config.mode and PersonalInfoModel.sPerson are static and shared by every test. For
 * that reason the version test puts publish mode back in a finally block, and the feedback test
 * sets sPerson before each send.
 */
package com.sollavo.crazyad.activity;

import static com.sollavo.crazyad.StandIns.await;
import static com.sollavo.crazyad.StandIns.text;
import static com.sollavo.crazyad.StandIns.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sollavo.crazyad.Config;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.StandIns;
import com.sollavo.crazyad.model.PersonalInfoModel;

/** J12: the More screen and what it opens: feedback, profit rules, about us, notification history. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	/** Clicks the entry and starts the screen it asked for, as the system would. */
	private static Activity open(MoreActivity more, int entry, Class<? extends Activity> screen) {
		more.findViewById(entry).performClick();
		// getNextStartedActivity takes the oldest queued intent off the queue, so each call to
		// open uses exactly the intent its own click produced. A click that starts nothing leaves
		// next null, and the getComponent call then fails the test.
		Intent next = shadowOf(more).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// Building from the captured intent passes on any extras the click put on it.
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	@Test
	public void moreShowsVersionAndOpensItsScreens() {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		assertEquals("1.0", text(more, R.id.tv_about_app_version));
		// The new mode only shows in an activity built after the change, so the version text is
		// read from a fresh MoreActivity. The first instance keeps its plain version.
		Config.mode = Config.Mode.debug;
		try {
			assertEquals("1.0 debug", text(Robolectric.buildActivity(MoreActivity.class).setup().get(), R.id.tv_about_app_version));
		} finally {
			// Config.mode is static, so without this reset debug mode would leak into later tests
			// whenever the assertion above throws.
			Config.mode = Config.Mode.publish;
		}

		open(more, R.id.tv_about_feedback, FeedbackActivity.class);
		open(more, R.id.notification_history, NotificationHistoryActivity.class);
		Activity rules = open(more, R.id.tv_about_profit_rules, ProfitRulesActivity.class);
		assertEquals(rules.getString(R.string.profit_rules), text(rules, R.id.title));
		Activity about = open(more, R.id.tv_about_us, AboutUSActivity.class);
		assertEquals(about.getString(R.string.about_us), text(about, R.id.title));
		about.findViewById(R.id.left_btn).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void feedbackIsSentSignedAndBlankAdviceRefused() throws Exception {
		String phone = StandIns.newMember("pass01");
		String reply = StandIns.login(phone, "pass01");
		// The session id in a copy of the real login reply is overwritten, so the signed feedback
		// request carries a session the server rejects.
		JSONObject stale = new JSONObject(reply);
		stale.getJSONObject("memberInfo").put("sessionId", "stale");
		PersonalInfoModel.sPerson = PersonalInfoModel.getModelFromJson(stale.toString());
		final FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		// With no advice typed, the click is refused before any request, so the toast can be read
		// at once without await.
		feedback.findViewById(R.id.bt_feedback_send_advice).performClick();
		assertEquals("请填写您的意见或建议", ShadowToast.getTextOfLatestToast());

		((EditText) feedback.findViewById(R.id.et_feedback_advice)).setText("希望能显示快递员的预计到达时间");
		((EditText) feedback.findViewById(R.id.et_feedback_contact_info)).setText(phone);
		feedback.findViewById(R.id.bt_feedback_send_advice).performClick();
		// The send runs off the main thread, so the test waits for the toast. A rejected session
		// must leave the screen open.
		await(toast("登录已失效，请重新登录"));
		assertFalse(feedback.isFinishing());

		// Putting back the untouched login reply restores a valid session, and the same filled
		// form is sent again.
		PersonalInfoModel.sPerson = PersonalInfoModel.getModelFromJson(reply);
		feedback.findViewById(R.id.bt_feedback_send_advice).performClick();
		// Finishing is the success signal, so the toast is checked only once the screen has
		// closed.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return feedback.isFinishing();
			}
		});
		assertEquals("反馈成功，非常感谢您的反馈", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notificationHistoryKeepsNoticesNewestFirst() {
		Activity empty = Robolectric.buildActivity(NotificationHistoryActivity.class).setup().get();
		// Opened with no notice extras and no stored history, the screen shows its tips view.
		assertEquals(View.VISIBLE, empty.findViewById(R.id.tips).getVisibility());

		// This instance is thrown away once it has recorded its notice. The second build must
		// still list that notice, which shows the history outlives the activity.
		Robolectric.buildActivity(NotificationHistoryActivity.class,
				new Intent().putExtra("title", "订单已接单").putExtra("description", "快递员已接单，请保持电话畅通")).setup();
		Activity history = Robolectric.buildActivity(NotificationHistoryActivity.class,
				new Intent().putExtra("title", "快件已送达").putExtra("description", "您的快件已签收")).setup().get();
		assertEquals(View.GONE, history.findViewById(R.id.tips).getVisibility());
		ListView list = (ListView) history.findViewById(R.id.listview);
		assertEquals(2, list.getAdapter().getCount());
		// Row 0 holds the notice delivered last, the one the second build received.
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("快件已送达", ((TextView) newest.findViewById(R.id.title)).getText().toString());
		assertEquals("您的快件已签收", ((TextView) newest.findViewById(R.id.description)).getText().toString());
		View older = list.getAdapter().getView(1, null, list);
		assertEquals("订单已接单", ((TextView) older.findViewById(R.id.title)).getText().toString());
	}
}
