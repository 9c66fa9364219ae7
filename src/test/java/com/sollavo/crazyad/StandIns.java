package com.sollavo.crazyad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.sollavo.crazyad.activity.LoginActivity;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.SignVerifyHelper;

/** Test helpers: waiting for the app's worker threads, reading the app-server stand-in, logging in, pulling lists, hosting a fragment. */
public class StandIns {
	/** Runs the main looper until the condition holds; the app's requests run on their own threads. */
	public static void await(Callable<Boolean> condition) throws Exception {
		// Up to 200 rounds of a 50 ms sleep plus an idle, about ten seconds. The condition is
		// asked once more after the loop so the assert reports its final state; if the condition
		// throws, the test fails.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.call());
	}

	public static Callable<Boolean> toast(final String text) {
		// No toast yet gives null, and text.equals(null) is false, so the condition simply keeps
		// waiting.
		return () -> text.equals(ShadowToast.getTextOfLatestToast());
	}

	public static Callable<Boolean> finishing(final Activity a) {
		return a::isFinishing;
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The class name of the next activity the activity started. */
	public static String started(Activity a) {
		// getNextStartedActivity gives null when nothing was started, and this line then throws a
		// NullPointerException.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	public static String newPhone() {
		// nextInt(89999999) yields 0..89999998, so the suffix runs from 10000000 to 99999998:
		// always eight digits, and an eleven-digit phone such as 139 followed by 12345678.
		return "139" + (10000000 + new Random().nextInt(89999999));
	}

	/** The last SMS code the stand-in made for the phone. */
	public static String smsCode(String phone) throws Exception {
		InputStream in = new URL("http://app.example/stub/sms?mdn=" + phone).openStream();
		String code = new String(in.readAllBytes(), "UTF-8").trim();
		in.close();
		return code;
	}

	/** Logs in over the app's own signed call; returns the raw reply. */
	public static String login(String phone, String pwd) {
		// The whole request is one parameter "a": the signature over the action name, the phone
		// and the password with ",0" appended. The reply string is returned unparsed.
		return HttpClientUtils.sendPostRequest("https://api.example/app/UserLogin.do", new HttpClientUtils.MyHttpParams()
				.add("a", SignVerifyHelper.sign(new String[] { "UserLogin.do", phone, pwd + ",0" })));
	}

	/** Registers a new member straight at the stand-in, the way RegisterActivity does. */
	public static String newMember(String pwd) throws Exception {
		String phone = newPhone();
		String server = "http://app.adserver.example/app/";
		HttpClientUtils.sendPostRequest(server + "sms_sendValidatorCode.do",
				new HttpClientUtils.MyHttpParams().add("mdn", phone).add("type", "1"));
		String code = smsCode(phone);
		HttpClientUtils.sendPostRequest(server + "sms_checkCode.do",
				new HttpClientUtils.MyHttpParams().add("mdn", phone).add("code", code));
		HttpClientUtils.sendPostRequest("https://api.example/app/UserRegister.do", new HttpClientUtils.MyHttpParams()
				.add("a", SignVerifyHelper.sign(new String[] { "UserRegister.do", phone, pwd, code, "" })));
		return phone;
	}

	/** Logs in through LoginActivity, as a member does, and waits until it closes. */
	public static void logIn(String phone, String pwd) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_login_phone, phone);
		type(login, R.id.et_login_pwd, pwd);
		login.findViewById(R.id.login_btn).performClick();
		await(finishing(login));
	}

	/** Scrolls the list to its end and drags it up past the end, as a finger does, so that it loads more. */
	public static void pullUp(PullToRefreshAdapterViewBase<? extends AbsListView> list) {
		AbsListView inner = list.getRefreshableView();
		// Scrolls one list height at a time, idling 20 ms after each, until the last row is
		// visible, stopping after 100 tries.
		for (int i = 0; i < 100 && inner.getLastVisiblePosition() < inner.getCount() - 1; i++) {
			inner.scrollListBy(inner.getHeight());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		// The touch starts 10 px above the bottom edge and moves up 40 px every 10 ms for ten
		// steps. It lifts 400 px higher after 110 ms.
		float x = list.getWidth() / 2f, y = list.getHeight() - 10f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y - 400, 0));
	}

	/** A content provider that keeps nothing: the stand-ins below answer only what the app asks of them. */
	public static class Provider extends ContentProvider {
		@Override
		public boolean onCreate() {
			// Returning true marks the provider as started; every other method reports no rows, no
			// type and no changes.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * The device's media scanner, which Robolectric lacks: starting a camera intent scans its file:// output through
	 * it (targetSdk below 30). It hands the file's own uri back.
	 */
	public static class MediaScanner extends Provider {
		public static void install() {
			// Registering under MediaStore.AUTHORITY routes the app's media calls to this class.
			Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// The argument is taken as a file path, and its file uri comes back under
			// EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
	}

	/** The list's items of that type, in the order it holds them (header rows left out). */
	public static <T> List<T> items(PullToRefreshAdapterViewBase<? extends AbsListView> list, Class<T> type) {
		List<T> items = new ArrayList<T>();
		AbsListView inner = list.getRefreshableView();
		for (int i = 0; i < inner.getCount(); i++) {
			// isInstance also skips null items, so header and footer rows never reach the cast.
			if (type.isInstance(inner.getItemAtPosition(i)))
				items.add(type.cast(inner.getItemAtPosition(i)));
		}
		return items;
	}

	/** A new member, logged in as the app keeps it (PersonalInfoModel.sPerson). */
	public static PersonalInfoModel loggedInMember(String pwd) throws Exception {
		// A fresh member is registered, logged in, and the parsed reply is stored in the static
		// sPerson. It stays there for later tests in the same process unless they reset it.
		PersonalInfoModel.sPerson = PersonalInfoModel.getModelFromJson(login(newMember(pwd), pwd));
		return PersonalInfoModel.sPerson;
	}

	/** The fragment in a plain FragmentActivity, the way a host adds it. */
	public static FragmentActivity host(Fragment fragment) {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// Runs the commit at once, so the fragment's views exist when the host is returned.
		host.getSupportFragmentManager().executePendingTransactions();
		return host;
	}
}
