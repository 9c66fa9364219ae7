package com.sollavo.crazyad.activity;

import static com.sollavo.crazyad.StandIns.await;
import static com.sollavo.crazyad.StandIns.finishing;
import static com.sollavo.crazyad.StandIns.toast;
import static com.sollavo.crazyad.StandIns.type;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.StandIns;
import com.sollavo.crazyad.listener.LoginListener;
import com.sollavo.crazyad.model.PersonalInfoModel;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private boolean loggedIn;

	private LoginActivity login(String phone, String pwd, boolean remember) throws Exception {
		// The listener is set statically and replaced on every call. JUnit makes a new test
		// instance per test, so loggedIn starts false each time.
		LoginActivity.setLoginListener(new LoginListener() {
			public void onLogin() {
				loggedIn = true;
			}

			public void onLogout() {
			}
		});
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_login_phone, phone);
		type(login, R.id.et_login_pwd, pwd);
		((CheckBox) login.findViewById(R.id.rem_pwd)).setChecked(remember);
		login.findViewById(R.id.login_btn).performClick();
		return login;
	}

	@Test
	public void loginStoresMemberAndRemembersPassword() throws Exception {
		LoginActivity login = login("13800000001", "123456", true);
		await(finishing(login));
		assertTrue(loggedIn);
		assertTrue(PersonalInfoModel.sPerson.isAlreadyLogin());
		assertEquals("小明", PersonalInfoModel.sPerson.getCodeName());

		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("13800000001", ((EditText) again.findViewById(R.id.et_login_phone)).getText().toString());
		// Only the length of the restored password is compared, six characters, not its content.
		assertEquals(6, ((EditText) again.findViewById(R.id.et_login_pwd)).getText().length());
		assertTrue(((CheckBox) again.findViewById(R.id.rem_pwd)).isChecked());
	}

	@Test
	public void loginMistakesAreShown() throws Exception {
		login("13800000001", "wrong-password", false);
		await(toast("密码错误"));
		// A too-short phone number is rejected without a request: the toast is checked right away
		// with no await, and the listener never fires.
		login("1380000", "123456", false);
		assertEquals("亲，帐号密码是不是填错了？", ShadowToast.getTextOfLatestToast());
		assertFalse(loggedIn);
	}

	@Test
	public void registeredPhoneCanLogIn() throws Exception {
		String phone = StandIns.newPhone();
		Intent intent = new Intent().putExtra("phone", phone);
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		register.findViewById(R.id.send_verification_code_btn).performClick();
		await(toast("验证码发送成功，请注意查收短信"));
		type(register, R.id.et_verification_code, StandIns.smsCode(phone));
		type(register, R.id.et_register_pwd, "pass01");
		register.findViewById(R.id.register_btn).performClick();
		// Without the agreement box checked, registering only shows the agree_first message.
		assertEquals(register.getString(R.string.agree_first), ShadowToast.getTextOfLatestToast());
		((CheckBox) register.findViewById(R.id.agree)).setChecked(true);
		register.findViewById(R.id.register_btn).performClick();
		await(finishing(register));

		await(finishing(login(phone, "pass01", false)));
		assertEquals(phone, PersonalInfoModel.sPerson.getPhone());
	}

	@Test
	public void findPasswordGivesNewPasswordAndPhoneBack() throws Exception {
		String phone = StandIns.newMember("first1");
		FindPwdActivity find = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
		find.findViewById(R.id.send_verification_code_btn).performClick();
		assertEquals("请先输入手机号码", ShadowToast.getTextOfLatestToast());
		type(find, R.id.et_register_phone, phone);
		find.findViewById(R.id.send_verification_code_btn).performClick();
		await(toast("验证码发送成功，请注意查收短信"));
		type(find, R.id.et_verification_code, StandIns.smsCode(phone));
		find.findViewById(R.id.reset_pwd_btn).performClick();
		// The first dialog is the wait shown while resetting. The loop then waits for a newer
		// dialog holding R.id.message, by which point the wait dialog must be closed.
		Dialog wait = ShadowDialog.getLatestDialog();
		await(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.findViewById(R.id.message) != null;
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertFalse(wait.isShowing());
		String message = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
		// The new password is the text between the prefix and the first newline. Without a
		// newline, indexOf gives -1 and substring throws.
		String pwd = message.substring("密码重置为：".length(), message.indexOf('\n'));
		dialog.findViewById(R.id.ok).performClick();
		assertEquals(phone, shadowOf(find).getResultIntent().getStringExtra("phone"));
		assertEquals("", new JSONObject(StandIns.login(phone, pwd)).getJSONObject("result").getString("resultCode"));
	}

	@Test
	public void changedPasswordReplacesTheOldOne() throws Exception {
		String phone = StandIns.newMember("old111");
		await(finishing(login(phone, "old111", false)));
		ChangePwdActivity change = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
		type(change, R.id.et_pwd_old, "old111");
		type(change, R.id.et_pwd_new, "new222");
		type(change, R.id.et_pwd_confirm, "new223");
		change.findViewById(R.id.modify_password).performClick();
		// Mismatched confirmation only toasts; once it matches, the change finishes the screen and
		// opens LoginActivity. After that the old password gets resultCode "3" and the new one
		// succeeds.
		assertEquals("两次输入的新密码不一样，请重新输入", ShadowToast.getTextOfLatestToast());
		type(change, R.id.et_pwd_confirm, "new222");
		change.findViewById(R.id.modify_password).performClick();
		await(finishing(change));
		assertEquals(LoginActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
		assertEquals("3", new JSONObject(StandIns.login(phone, "old111")).getJSONObject("result").getString("resultCode"));
		assertEquals("", new JSONObject(StandIns.login(phone, "new222")).getJSONObject("result").getString("resultCode"));
	}

	@Test
	public void logoutClearsMemberAndShowsLoginButton() throws Exception {
		String phone = StandIns.newMember("pass01");
		await(finishing(login(phone, "pass01", false)));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioGroup) main.findViewById(R.id.rg_nav_content)).getChildAt(3).performClick();
		MainActivityTest.idle(500);
		TextView button = (TextView) main.findViewById(R.id.login);
		assertEquals(main.getString(R.string.logout), button.getText().toString());
		// Logout happens in place: the same button's text flips to login_or_register and sPerson
		// is no longer logged in.
		button.performClick();
		assertEquals(main.getString(R.string.login_or_register), button.getText().toString());
		assertFalse(PersonalInfoModel.sPerson.isAlreadyLogin());
	}
}
