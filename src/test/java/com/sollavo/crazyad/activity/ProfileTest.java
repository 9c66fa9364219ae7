/*
 * Robolectric tests for the personal center tab of MainActivity and the screens it opens. They
 * cover the member refresh sent on entering the tab, which menu entries need a login, profile
 * editing kept at the server, the avatar chain from camera or gallery through crop, upload and
 * round display, and the invite and share buttons. Every test starts from logIn, which resets the
 * static PersonalInfoModel.sPerson that all screens read. personalCenter then builds a fresh
 * MainActivity on tab 3 and waits for its refresh. memberAtServer reads the server's copy through
 * a new login, which ends the app's session at the server, so tests call it only after the UI
 * steps or before logging the app in.
 */
package com.sollavo.crazyad.activity;

import static com.sollavo.crazyad.StandIns.await;
import static com.sollavo.crazyad.StandIns.text;
import static com.sollavo.crazyad.StandIns.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.cloudsdk.social.share.SocialShare;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.StandIns;
import com.sollavo.crazyad.Util;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.utils.UploadUtil;

/**
 * The helpers here are package-level static so SendAndHistoryTest can log in and write pictures
 * the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/** Logs in through the login screen, as a fresh start of the app would. */
	static void logIn(String phone, String pwd) throws Exception {
		// The test at 128 uses this same reset to reach a logged-out personal center, so resetting
		// here keeps an earlier test's member from showing.
		PersonalInfoModel.reset();
		// Clears the static listener on LoginActivity before StandIns.logIn drives the login
		// screen, so the login calls back into no listener left by an earlier screen.
		LoginActivity.setLoginListener(null);
		StandIns.logIn(phone, pwd);
	}

	/** MainActivity on the personal center tab, once the member refresh that entering it sends has answered. */
	static MainActivity personalCenter() throws Exception {
		// The model is read before the activity is built, because whether the member is logged in
		// decides whether a refresh will come to wait for.
		final PersonalInfoModel person = PersonalInfoModel.sPerson;
		boolean loggedIn = person.isAlreadyLogin();
		// Nulling the current point turns it into a marker: it becomes non-null again only when
		// the refresh sent on entering the tab has answered.
		person.setCurrentPoint(null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioGroup) main.findViewById(R.id.rg_nav_content)).getChildAt(3).performClick();
		// Runs queued main-thread work so the tab switch happens and its refresh request goes out
		// before the wait below.
		MainActivityTest.idle(500);
		// Only a logged-in member has a refresh to wait for; after a reset the point would stay
		// null and the wait would never end.
		if (loggedIn) {
			await(new Callable<Boolean>() {
				public Boolean call() {
					return person.getCurrentPoint() != null;
				}
			});
		}
		return main;
	}

	/** The member as the stand-in keeps it, read back through a fresh login. */
	private static JSONObject memberAtServer(String phone, String pwd) throws Exception {
		// This is a real second login, and per the test at 203 it ends the session the app holds.
		return new JSONObject(StandIns.login(phone, pwd)).getJSONObject("memberInfo");
	}

	@Test
	public void personalCenterShowsMemberRefreshedOnEnter() throws Exception {
		logIn("13800000001", "123456");
		// Zeroing the balance beforehand proves that the 12.50 shown below comes from the refresh
		// and not from the login answer.
		PersonalInfoModel.sPerson.setCurrentMoney("0");
		MainActivity main = personalCenter();
		assertEquals("12.50", text(main, R.id.account_balance));
		assertEquals("小明", text(main, R.id.user_name));
		assertEquals("Lv.2", text(main, R.id.member_grade));
		assertEquals("4200", text(main, R.id.points));
		assertEquals("350", text(main, R.id.exp));
		assertEquals(35, ((ProgressBar) main.findViewById(R.id.level_progress)).getProgress());
		assertTrue(main.findViewById(R.id.avatar).isShown());
		assertEquals(main.getString(R.string.logout), text(main, R.id.login));
	}

	@Test
	public void menuEntriesOpenTheirScreensOrLogin() throws Exception {
		// entries[i] must open screens[i]; both personal_info and user_name lead to the same edit
		// screen, so the two arrays must stay the same length and order.
		int[] entries = { R.id.personal_info, R.id.user_name, R.id.recharge, R.id.points_exchange,
				R.id.pwd_modification, R.id.trans_history, R.id.my_lottery, R.id.my_express_orders, R.id.more };
		Class<?>[] screens = { PersonalInfoModificationActivity.class, PersonalInfoModificationActivity.class,
				RechargeActivity.class, PointsExchangeActivity.class, ChangePwdActivity.class,
				TransferHistoryActivity.class, MyLotteryActivity.class, MyPrivateOrdersActivity.class, MoreActivity.class };
		logIn(StandIns.newMember("pass01"), "pass01");
		MainActivity main = personalCenter();
		for (int i = 0; i < entries.length; i++) {
			main.findViewById(entries[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// screen that its own click started.
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}

		// Logs the shared model out, and the fresh MainActivity built next shows the logged-out
		// page.
		PersonalInfoModel.reset();
		main = personalCenter();
		// Every entry except more, including invite, avatar and the login button itself, must send
		// a logged-out user to LoginActivity.
		int[] guarded = { R.id.invite, R.id.avatar, R.id.personal_info, R.id.user_name, R.id.recharge,
				R.id.points_exchange, R.id.pwd_modification, R.id.trans_history, R.id.my_lottery,
				R.id.my_express_orders, R.id.login };
		for (int id : guarded) {
			main.findViewById(id).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			// The view's resource name is the failure message, so a failing entry names itself.
			assertEquals(main.getResources().getResourceEntryName(id), LoginActivity.class.getName(),
					next == null ? null : next.getComponent().getClassName());
			// A second poll returning null shows that each click started exactly one activity.
			assertNull(shadowOf(main).getNextStartedActivity());
		}
		assertEquals(main.getString(R.string.need_login_first), ShadowToast.getTextOfLatestToast());
		// more is the one entry left open without a login.
		main.findViewById(R.id.more).performClick();
		assertEquals(MoreActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Opens the field's list dialog and taps the item at that index; the index is what gets saved,
	 * so items 1, 2 and 3 come back as sex "1", jobType "2" and degree "3" at 176 to 178.
	 */
	private static void choose(PersonalInfoModificationActivity edit, int field, int item) {
		edit.findViewById(field).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void editedInfoIsKeptAndShownInPersonalCenter() throws Exception {
		String phone = StandIns.newMember("pass01");
		logIn(phone, "pass01");
		PersonalInfoModificationActivity edit = Robolectric.buildActivity(PersonalInfoModificationActivity.class)
				.setup().get();
		assertEquals(phone, text(edit, R.id.tv_info_account));
		// Before any choice the sex field already shows the first item.
		assertEquals("男", text(edit, R.id.et_info_sex));
		((EditText) edit.findViewById(R.id.et_info_nickname)).setText("阿强");
		((EditText) edit.findViewById(R.id.et_info_alipayno)).setText("aqiang@example.com");
		choose(edit, R.id.et_info_sex, 1);
		choose(edit, R.id.et_info_job_type, 2);
		choose(edit, R.id.et_info_degree, 3);
		edit.findViewById(R.id.et_info_birthday).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 2 is March, and the screen writes the date
		// unpadded as 1992-3-14.
		date.updateDate(1992, 2, 14);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the date dialog's callback run before the field is read.
		MainActivityTest.idle(10);
		assertEquals("女", text(edit, R.id.et_info_sex));
		assertEquals("1992-3-14", text(edit, R.id.et_info_birthday));
		edit.findViewById(R.id.save_member_info).performClick();
		await(toast("保存成功"));
		// A new MainActivity is built, so the nickname shown there comes from the refreshed model
		// after the save.
		assertEquals("阿强", text(personalCenter(), R.id.user_name));

		// Read only after the save, because this login would end the app's session.
		JSONObject kept = memberAtServer(phone, "pass01");
		assertEquals("阿强", kept.getString("codeName"));
		assertEquals("1", kept.getString("sex"));
		assertEquals("2", kept.getString("jobType"));
		assertEquals("3", kept.getString("degree"));
		assertEquals("1992-3-14", kept.getString("birthday"));
		assertEquals("aqiang@example.com", kept.getString("alipayNo"));
	}

	@Test
	public void missingFieldShowsItsOwnMessage() throws Exception {
		logIn(StandIns.newMember("pass01"), "pass01");
		PersonalInfoModificationActivity edit = Robolectric.buildActivity(PersonalInfoModificationActivity.class)
				.setup().get();
		View save = edit.findViewById(R.id.save_member_info);
		// The checks run in a fixed order, account first, then nickname, then birthday; each click
		// fills one more field and expects the next message.
		save.performClick();
		assertEquals("请输入银行或支付宝账户以便转账", ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.et_info_alipayno)).setText("a@example.com");
		save.performClick();
		assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.et_info_nickname)).setText("小刚");
		save.performClick();
		assertEquals("请选择生日", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveRefusedByTheServerIsShownAndKeepsNothing() throws Exception {
		String phone = StandIns.newMember("pass01");
		logIn(phone, "pass01");
		// This second login ends the session the app got just above, so the save that follows is
		// refused.
		StandIns.login(phone, "pass01"); // logged in elsewhere: this session has ended
		PersonalInfoModificationActivity edit = Robolectric.buildActivity(PersonalInfoModificationActivity.class)
				.setup().get();
		((EditText) edit.findViewById(R.id.et_info_alipayno)).setText("a@example.com");
		((EditText) edit.findViewById(R.id.et_info_nickname)).setText("小刚");
		((EditText) edit.findViewById(R.id.et_info_birthday)).setText("1990-1-1");
		edit.findViewById(R.id.save_member_info).performClick();
		// The wait dialog is captured while the request runs so the test can check it is closed
		// once the refusal arrives.
		Dialog wait = ShadowDialog.getLatestDialog();
		await(toast("登录已失效，请重新登录"));
		assertFalse(wait.isShowing());
		// The nickname at the server is still empty, so nothing from the refused save was kept.
		assertEquals("", memberAtServer(phone, "pass01").getString("codeName"));
	}

	/** A view of the personal center page, which shares ids such as left_btn with the other tabs. */
	private static View inPersonalCenter(MainActivity main, int id) {
		// Climbs three parents from share_content to the personal center page and searches only
		// there; main.findViewById alone could return another tab's view with the same id. This
		// depends on how deep share_content sits in that page's layout.
		return ((View) main.findViewById(R.id.share_content).getParent().getParent().getParent()).findViewById(id);
	}

	/** What the camera or crop app does: a solid red picture at the file the intent names. */
	static byte[] writePicture(Uri file, int width, int height) throws Exception {
		// TYPE_INT_RGB is used because JPEG stores no alpha channel.
		BufferedImage red = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				red.setRGB(x, y, 0xff0000);
			}
		}
		// getPath works here because the camera and crop intents name file: Uris.
		ImageIO.write(red, "jpg", new File(file.getPath()));
		// The bytes actually written are returned, since JPEG encoding means the caller cannot
		// rebuild them and must compare against them.
		return Files.readAllBytes(new File(file.getPath()).toPath());
	}

	/** The avatar shows a picture read from the file named source, masked round by default_avatar. */
	private static Callable<Boolean> roundAvatarFrom(final MainActivity main, final String source) {
		// Polled by await until it holds; it is false while the avatar still shows a non-bitmap
		// drawable.
		return new Callable<Boolean>() {
			public Boolean call() {
				ImageView avatar = (ImageView) inPersonalCenter(main, R.id.avatar);
				if (!(avatar.getDrawable() instanceof BitmapDrawable)) {
					return false;
				}
				Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
				// Robolectric's shadow bitmap records how the bitmap was made, which is the only
				// way to tell the source file and the mask apart here.
				String drawn = shadowOf(shown).getDescription();
				return shown.getWidth() == main.getResources().getDimensionPixelSize(R.dimen.avatar_size)
						&& drawn.contains("Bitmap for file:")
						&& drawn.contains(source) && drawn.contains("drawable/default_avatar");
			}
		};
	}

	@Test
	public void avatarFromCameraIsCroppedUploadedAndShownRound() throws Exception {
		// With storage mounted the camera intent names an output file; the gallery test at 324
		// shows that unmounted storage gives the crop no output.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StandIns.MediaScanner.install();
		String phone = StandIns.newMember("pass01");
		logIn(phone, "pass01");
		MainActivity main = personalCenter();
		inPersonalCenter(main, R.id.avatar).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("选择您的头像", ((TextView) chooser.findViewById(R.id.title)).getText().toString());
		chooser.findViewById(R.id.camera).performClick();
		Intent camera = shadowOf(main).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writePicture(photo, 300, 300);
		// The camera's result carries no data because the picture was already written to the
		// EXTRA_OUTPUT file.
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(main).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(photo, crop.getData());
		// The crop asks for a 128-pixel square, matching the picture written for it at 271.
		assertEquals(128, crop.getIntExtra("outputX", 0));
		Uri output = crop.getParcelableExtra("output");
		// These bytes are what the server must later hand back unchanged.
		byte[] cropped = writePicture(output, 128, 128);
		// The blank bitmap in data is not what the avatar shows: the wait below requires the
		// bitmap read from the crop's output file.
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)));
		await(roundAvatarFrom(main, output.getPath()));
		// A local copy named after the member's phone is kept in the app's files directory.
		assertTrue(new File(main.getFilesDir(), "avatar_" + phone + ".png").isFile());

		// A fresh personal center loads the avatar from the server's image path rather than from
		// the local file.
		MainActivity again = personalCenter();
		await(roundAvatarFrom(again, "/images/"));
		String avatar = memberAtServer(phone, "pass01").getString("avatar");
		InputStream served = new URL(Util.getFullPathUrl(avatar)).openStream();
		// Byte equality shows that the upload sent the cropped file unaltered.
		assertArrayEquals(cropped, served.readAllBytes());
		served.close();
	}

	/** Uploads a new avatar for the member, as the personal center does on another device; returns its address. */
	private static String uploadAvatar(final String phone) throws Exception {
		// Reading the server first gives a value to wait against, because the upload completes
		// asynchronously.
		final String before = memberAtServer(phone, "pass01").optString("avatar");
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), phone + ".jpg");
		writePicture(Uri.fromFile(picture), 64, 64);
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", memberAtServer(phone, "pass01").getString("id"));
		// The handler on the main looper is where UploadUtil posts its progress; the upload posts
		// to the same server endpoint the app uses.
		UploadUtil.getInstance(new Handler(Looper.getMainLooper())).uploadFile(picture, 0, "imgFile",
				"http://app.vendor.example/app/APPuploadAvatar.do", params, null);
		// Polls until the server's avatar address differs from the one read before the upload.
		await(() -> !before.equals(memberAtServer(phone, "pass01").optString("avatar")));
		return Util.getFullPathUrl(memberAtServer(phone, "pass01").getString("avatar"));
	}

	/** The name the image cache keeps the picture at the address under, which the shown bitmap names. */
	private static String cached(String url) throws Exception {
		// The MD5 digest is read as a positive number and printed as hex padded to 32 digits,
		// because BigInteger drops leading zeros. For example, a digest whose first byte is 0x0a
		// would otherwise print only 31 digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))));
	}

	@Test
	public void avatarChangedElsewhereShowsOnLoggingInAgain() throws Exception {
		String phone = StandIns.newMember("pass01");
		// The upload's own logins at the server come before the app logs in, so they end no
		// session of the app.
		String avatar = uploadAvatar(phone);
		logIn(phone, "pass01");
		final PersonalInfoModel person = PersonalInfoModel.sPerson;
		// The same refresh marker that personalCenter uses; it is set by hand here so the
		// controller can be kept for pause and resume.
		person.setCurrentPoint(null);
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = screen.get();
		((RadioGroup) main.findViewById(R.id.rg_nav_content)).getChildAt(3).performClick();
		MainActivityTest.idle(500);
		// The avatar must show the picture cached under the MD5 name of the new address, not the
		// default one.
		await(roundAvatarFrom(main, cached(avatar)));
		await(() -> person.getCurrentPoint() != null); // the refresh on entering is back before logging out

		// Clicking the login button while logged in logs out.
		inPersonalCenter(main, R.id.login).performClick();
		avatar = uploadAvatar(phone);
		// Logs in without the reset in logIn, so the same activity and model carry on as if the
		// user came back.
		StandIns.logIn(phone, "pass01");
		// Pausing and resuming the same screen is what has to pick up the avatar changed while
		// logged out.
		screen.pause().resume();
		await(roundAvatarFrom(main, cached(avatar)));
	}

	@Test
	public void galleryPictureGoesToCropWhenNoStorageIsMounted() throws Exception {
		// With storage unmounted the crop gets no output file, as the assertion at 338 shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		logIn(StandIns.newMember("pass01"), "pass01");
		MainActivity main = personalCenter();
		inPersonalCenter(main, R.id.avatar).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.gallery).performClick();
		Intent gallery = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// Any content Uri serves; the test only checks that it reaches the crop intent as its
		// data.
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(main).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
		assertNull(crop.getParcelableExtra("output"));
	}

	@Test
	public void inviteSharesTheMembersCodeOnceFetched() throws Exception {
		logIn("13800000001", "123456");
		MainActivity main = personalCenter();
		// Nulling the last share content lets the test tell a new share apart from an old one.
		SocialShare.sLastShareContent = null;
		inPersonalCenter(main, R.id.invite).performClick();
		await(toast("邀请已发送"));
		assertTrue(SocialShare.sLastShareContent.getContent().startsWith("邀请码：520001，"));
		assertEquals("http://www.vendor.example/upload/CrazyAD.apk", SocialShare.sLastShareContent.getLinkUrl());
		// The second click is checked with no wait, so the code fetched by the first click must be
		// shared at once from memory.
		SocialShare.sLastShareContent = null;
		inPersonalCenter(main, R.id.invite).performClick();
		assertNotNull("the cached code is shared at once", SocialShare.sLastShareContent);
	}

	@Test
	public void shareAppSharesPersonalCenterSnapshot() throws Exception {
		logIn("13800000001", "123456");
		MainActivity main = personalCenter();
		// The personal center's own left_btn is looked up through inPersonalCenter, since other
		// tabs use the same id.
		inPersonalCenter(main, R.id.left_btn).performClick();
		await(toast("分享成功"));
		assertEquals(main.getString(R.string.default_share_content), SocialShare.sLastShareContent.getContent());
		assertEquals(main.getString(R.string.official_site), SocialShare.sLastShareContent.getLinkUrl());
		// The shared image is as wide as the share_content view, so it is a snapshot of that view.
		assertEquals(inPersonalCenter(main, R.id.share_content).getWidth(),
				SocialShare.sLastShareContent.getImageData().getWidth());
	}
}
