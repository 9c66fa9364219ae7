package com.sollavo.crazyad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.sollavo.crazyad.model.PersonalInfoModel;

import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.SignVerifyHelper;

/** Test helpers: waiting for the app's worker threads, reading the app-server stand-in, hosting a fragment. */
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

	/** A new member, logged in as the app keeps it (PersonalInfoModel.sPerson). */
	public static PersonalInfoModel loggedInMember(String pwd) throws Exception {
		PersonalInfoModel.sPerson = PersonalInfoModel.getModelFromJson(login(newMember(pwd), pwd));
		return PersonalInfoModel.sPerson;
	}

	/** The fragment in a plain FragmentActivity, the way a host adds it. */
	public static FragmentActivity host(Fragment fragment) {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		return host;
	}
}
