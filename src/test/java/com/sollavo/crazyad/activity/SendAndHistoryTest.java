/*
 * Robolectric tests for three screens, each started on its own by intent. MyCollectionActivity
 * pages through a member's answer history, and SendMiniAdActivity checks its fields and the last
 * known location before sending. InviteActivity fills a phone number from a picked contact and
 * asks the server to text the member's invite code. PhoneBook is a content provider registered
 * under the contacts authority that gives the invite screen contacts to pick. invitedWith asks the
 * same server which code it sent to a number. Login goes through ProfileTest.logIn, or through
 * StandIns.loggedInMember for a new member.
 */
package com.sollavo.crazyad.activity;

import static com.sollavo.crazyad.StandIns.await;
import static com.sollavo.crazyad.StandIns.items;
import static com.sollavo.crazyad.StandIns.text;
import static com.sollavo.crazyad.StandIns.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.StandIns;
import com.sollavo.crazyad.model.AnswerHistoryModel;
import com.sollavo.crazyad.utils.LBSUtils;

/** J33 answer history, J34 send a mini ad, J35 invite a friend from the phone book by SMS; each screen started by intent. */
@RunWith(RobolectricTestRunner.class)
public class SendAndHistoryTest {

	/** Tip and price as row i shows them, with the price's colour. */
	private static String shown(PullToRefreshListView list, int i) {
		// The rows are read from the inner ListView because PullToRefreshListView wraps it.
		ListView inner = list.getRefreshableView();
		// Data rows follow the header views, so row i sits at headerCount + i; passing no
		// convertView makes the adapter build a fresh row.
		View row = inner.getAdapter().getView(inner.getHeaderViewsCount() + i, null, inner);
		TextView price = (TextView) row.findViewById(R.id.tv_history_answer_price);
		// The colour is printed in ARGB hex, so an opaque green reads as ff2e7d32.
		return ((TextView) row.findViewById(R.id.tv_history_ad_title)).getText() + " "
				+ ((TextView) row.findViewById(R.id.tv_history_tip1)).getText() + " " + price.getText() + " " + Integer.toHexString(price.getCurrentTextColor());
	}

	@Test
	public void answerHistoryPagesTheMembersAnswersNewestFirst() throws Exception {
		// This member has 13 answers at the server, more than the 10 on one page.
		ProfileTest.logIn("13800000002", "654321");
		MyCollectionActivity history = Robolectric.buildActivity(MyCollectionActivity.class).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) history.findViewById(R.id.lv_answer_history);
		// The first page brings 10 entries, and entry 0 is the newest, as 437 checks.
		await(() -> items(list, AnswerHistoryModel.class).size() == 10);
		assertEquals("爱心包裹 贡献 1.00元 ff2e7d32", shown(list, 0));
		assertEquals("快递包装盒特卖 收益 0.50元 ffd32f2f", shown(list, 1));
		assertEquals("小明快递同城半日达 收益 5积分 ff1565c0", shown(list, 2));
		assertEquals("2026-12-13 09:30:00", items(list, AnswerHistoryModel.class).get(0).getClickTime());
		// Pulling up loads the next page: 10 plus the remaining 3 makes 13.
		StandIns.pullUp(list);
		await(() -> items(list, AnswerHistoryModel.class).size() == 13);
		// With nothing left, a further pull only shows the no-more-data toast and adds no rows.
		StandIns.pullUp(list);
		await(toast(history.getString(R.string.no_more_data)));
		assertEquals(13, items(list, AnswerHistoryModel.class).size());
	}

	@Test
	public void memberWithoutAnswersSeesTheTip() throws Exception {
		// A newly made member has no answers, so the list is replaced by the tip.
		StandIns.loggedInMember("pass01");
		MyCollectionActivity history = Robolectric.buildActivity(MyCollectionActivity.class).setup().get();
		await(() -> history.findViewById(R.id.tips).isShown());
		assertEquals("尚无盈利记录", text(history, R.id.tips));
		assertEquals(View.GONE, history.findViewById(R.id.lv_answer_history).getVisibility());
	}

	@Test
	public void miniAdNeedsTextContactAndThePosition() throws Exception {
		StandIns.loggedInMember("pass01");
		SendMiniAdActivity send = Robolectric.buildActivity(SendMiniAdActivity.class).setup().get();
		View submit = send.findViewById(R.id.send_ad);
		// The checks run in order, ad text first, then contact; the location is checked only once
		// both are filled.
		submit.performClick();
		assertEquals("请填写您的广告内容", ShadowToast.getTextOfLatestToast());
		((EditText) send.findViewById(R.id.ad_content)).setText("家电清洗，上门服务");
		submit.performClick();
		assertEquals("请填写您的联系方式", ShadowToast.getTextOfLatestToast());
		((EditText) send.findViewById(R.id.ad_contact_info)).setText("13912340000");
		submit.performClick();
		await(toast("无法获取您的位置，请打开定位后再试"));
		// Without a location the screen stays open so the user can retry.
		assertFalse(send.isFinishing());

		Context app = RuntimeEnvironment.getApplication();
		// The location is filed under the provider LBSUtils picks, which is where the screen looks
		// for a last known fix.
		Location here = new Location(LBSUtils.getBestProvider(app));
		here.setLatitude(39.9042);
		here.setLongitude(116.4074);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(here.getProvider(), here);
		submit.performClick();
		// The screen finishes after a successful send.
		await(send::isFinishing);
		assertEquals("申请成功，通过审核后您的广告会自动发布", ShadowToast.getTextOfLatestToast());
	}

	/** The phone book, served at the contacts authority from a SQLite table per kind. */
	public static class PhoneBook extends StandIns.Provider {
		/**
		 * create(null) opens an in-memory database that lives only as long as this provider.
		 */
		private final SQLiteDatabase db = SQLiteDatabase.create(null);

		@Override
		public boolean onCreate() {
			// The column names match Contacts._ID, DISPLAY_NAME and HAS_PHONE_NUMBER, so the
			// screen's own projections work against this table.
			db.execSQL("create table contacts (_id integer primary key, display_name text, has_phone_number integer)");
			// data1 is the column that Phone.NUMBER names.
			db.execSQL("create table phones (_id integer primary key, contact_id integer, data1 text)");
			return true;
		}

		long add(String name, String... numbers) {
			ContentValues contact = new ContentValues();
			contact.put(Contacts.DISPLAY_NAME, name);
			// Marks whether the contact has numbers, so a contact added with none reads as having
			// no phone.
			contact.put(Contacts.HAS_PHONE_NUMBER, numbers.length > 0 ? 1 : 0);
			// The insert's row id becomes the contact's id, which pick appends to the contacts
			// Uri.
			long id = db.insert("contacts", null, contact);
			for (String number : numbers) {
				ContentValues phone = new ContentValues();
				phone.put(Phone.CONTACT_ID, id);
				phone.put(Phone.NUMBER, number);
				db.insert("phones", null, phone);
			}
			return id;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Phone Uris go to the phones table with the caller's selection. Every other Uri is
			// taken as a single contact whose id is the last path segment, so a Uri ending in /5
			// selects _id 5 and the caller's selection is ignored.
			if (uri.getPath().startsWith(Phone.CONTENT_URI.getPath()))
				return db.query("phones", projection, selection, args, null, null, order);
			return db.query("contacts", projection, Contacts._ID + "=?", new String[] { uri.getLastPathSegment() }, null,
					null, order);
		}
	}

	/**
	 * Taps add, checks that it opens the system contact picker, and answers it with the contact's
	 * Uri as the picker would.
	 */
	private static void pick(InviteActivity invite, long contact) {
		invite.findViewById(R.id.add).performClick();
		Intent pick = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(Contacts.CONTENT_URI, pick.getData());
		shadowOf(invite).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, contact)));
	}

	@Test
	public void pickedContactsNumberGetsTheInviteCodeBySms() throws Exception {
		// Registers PhoneBook under ContactsContract.AUTHORITY so the screen's contact queries
		// reach it.
		PhoneBook book = Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		// Fresh numbers keep invitedWith from finding texts sent in earlier tests.
		String single = StandIns.newPhone(), first = StandIns.newPhone(), second = StandIns.newPhone();
		long wang = book.add("小王", single);
		long li = book.add("老李", first, second);
		ProfileTest.logIn("13800000001", "123456");
		InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
		View send = invite.findViewById(R.id.send_invite);
		send.performClick();
		assertEquals("请填写您要邀请好友的电话号码", ShadowToast.getTextOfLatestToast());
		((EditText) invite.findViewById(R.id.phone)).setText("1391234");
		send.performClick();
		assertEquals("您填写的手机号码有误", ShadowToast.getTextOfLatestToast());

		// A contact with one number fills the field directly as name(number).
		pick(invite, wang);
		assertEquals("小王(" + single + ")", text(invite, R.id.phone));
		// A contact with two numbers opens a dialog to choose between them.
		pick(invite, li);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("老李", ((TextView) picker.findViewById(R.id.name)).getText().toString());
		ListView phones = (ListView) picker.findViewById(R.id.phones);
		// Position 1 is the second number.
		phones.performItemClick(null, 1, 1);
		assertEquals("老李(" + second + ")", text(invite, R.id.phone));

		send.performClick();
		await(invite::isFinishing);
		assertEquals("邀请码已经通过短信发送给你的好友", ShadowToast.getTextOfLatestToast());
		// The member's invite code went only to the number finally chosen; the first pick was
		// replaced before sending.
		assertEquals("520001", invitedWith(second));
		assertNull(invitedWith(single));
	}

	/** The invite code the stand-in texted to the phone, or null. */
	private static String invitedWith(String phone) throws Exception {
		// A number that got no text makes the server answer not-found, which URL.openStream raises
		// as FileNotFoundException and this method turns into null.
		try (InputStream in = new URL("http://app.example/stub/invite?mdn=" + phone).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		} catch (java.io.FileNotFoundException e) {
			return null;
		}
	}
}
