package com.sollavo.crazyad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.Callable;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.SignVerifyHelper;

/** Test helpers: waiting for the app's worker threads, and reading the app-server stand-in. */
public class StandIns {
	/** Runs the main looper until the condition holds; the app's requests run on their own threads. */
	public static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.call());
	}

	public static String newPhone() {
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

	/**
	 * The device's media scanner, which Robolectric lacks: starting a camera intent scans its file:// output through
	 * it (targetSdk below 30). It hands the file's own uri back.
	 */
	public static class MediaScanner extends ContentProvider {
		public static void install() {
			Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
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
}
