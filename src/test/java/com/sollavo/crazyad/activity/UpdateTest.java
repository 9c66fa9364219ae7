/*
 * Robolectric tests of the update check, reached from MoreActivity and from the first show of the
 * personal center, and of ApkDownloadService. publish sets the version the server offers, and the
 * @After method sets it back to none so each test starts with no update. dialogSays and
 * notification are polling and lookup helpers for the dialog text and for notification 0. The
 * service tests control storage and network state through Robolectric shadows. They drive the main
 * looper by hand, because the download runs on its own thread and reports back through main-thread
 * messages.
 */
package com.sollavo.crazyad.activity;

import static com.sollavo.crazyad.StandIns.await;
import static com.sollavo.crazyad.StandIns.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.fragment.PersonalCenterFragment;
import com.sollavo.crazyad.utils.MyAutoUpdate;

/** J11: the update check (MoreActivity, first show of the personal center) and ApkDownloadService. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * The server hands out the same APK address that the update dialogs pass to the service as
	 * down_url.
	 */
	private static final String APK_URL = "http://www.vendor.example/upload/CrazyAD.apk";
	private final Application app = RuntimeEnvironment.getApplication();

	/** Makes the stand-in hold version code (the app under test is 1) with the force flag. */
	private static void publish(int versionCode, int forceUpdate) throws Exception {
		// A request to this address changes what the server offers, so it must be fully read
		// before the app asks.
		InputStream in = new URL("http://app.example/stub/appUpdate?versionCode=" + versionCode + "&forceUpdate="
				+ forceUpdate).openStream();
		// Reading the whole body waits until the server has handled the request.
		in.readAllBytes();
		in.close();
	}

	@After
	public void nothingNewer() throws Exception {
		// Runs after every test so no later test finds a newer version offered.
		publish(0, 0);
	}

	private static Callable<Boolean> dialogSays(final String message) {
		return new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// Returns false, not an exception, while no dialog exists or it has no message
				// view, so await can keep polling.
				TextView view = d == null ? null : (TextView) d.findViewById(R.id.message);
				return view != null && d.isShowing() && message.equals(view.getText().toString());
			}
		};
	}

	private Notification notification() {
		// The download service's progress notification is the one with id 0.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	@Test
	public void moreChecksForUpdateAndDownloadsTheApk() throws Exception {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		more.findViewById(R.id.tv_about_version).performClick();
		// At the start nothing newer than version 1 is offered.
		await(toast("已是最新版本"));
		// The checking dialog is dismissed once the answer comes.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Version 2 with force 0 is a plain update, so its dialog can be cancelled.
		publish(2, 0);
		more.findViewById(R.id.tv_about_version).performClick();
		await(dialogSays(more.getString(R.string.update_message)));
		assertTrue(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		Intent start = shadowOf(more).getNextStartedService();
		assertEquals(ApkDownloadService.class.getName(), start.getComponent().getClassName());
		assertEquals(APK_URL, start.getStringExtra("down_url"));

		// The download needs mounted storage; downloadNeedsSdcardAndNetwork shows what happens
		// without it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ApkDownloadService service = Robolectric.buildService(ApkDownloadService.class, start).create().startCommand(0, 1).get();
		// a start that comes before the download thread runs is refused too
		Robolectric.buildService(ApkDownloadService.class, start).create().startCommand(0, 2);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.error_downloading)));
		// Sleeps until the main looper has something queued, up to 200 times 20 ms, which is 4
		// seconds.
		for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(20);
		}
		// the download thread's start message is queued; starting again runs it, then refuses
		Robolectric.buildService(ApkDownloadService.class, start).create().startCommand(0, 3);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.title_download_apk_start)));
		assertEquals(app.getString(R.string.error_downloading), ShadowToast.getTextOfLatestToast());
		// While downloading, the notification is ongoing and cannot be swiped away.
		assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// Waits up to 200 rounds for the installer activity, running main-thread work each round.
		for (int i = 0; i < 200 && shadowOf(app).peekNextStartedActivity() == null; i++) {
			Thread.sleep(50);
			MainActivityTest.idle(50); // the installer message is sent 10 ms delayed
		}
		File apk = new File(app.getExternalFilesDir(null), ".crazyad/crazy.apk");
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer opens the APK file in the app's external files directory.
		assertEquals(Uri.fromFile(apk), install.getData());
		InputStream in = new URL(APK_URL).openStream();
		// The saved file must match the served APK byte for byte.
		assertArrayEquals(in.readAllBytes(), Files.readAllBytes(apk.toPath()));
		in.close();
		assertEquals(app.getString(R.string.text_download_apk_success),
				notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// After a finished download the service stops itself.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void personalCenterFirstShowOffersForcedUpdate() throws Exception {
		// The static flag is cleared by reflection because the check runs only on the first show;
		// a test that ran earlier would otherwise suppress it.
		Field checked = PersonalCenterFragment.class.getDeclaredField("sAlreadyCheckedUpdate");
		checked.setAccessible(true);
		checked.setBoolean(null, false);
		// Version 3 with force 1 makes the offer impossible to dismiss.
		publish(3, 1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioGroup) main.findViewById(R.id.rg_nav_content)).getChildAt(3).performClick();
		await(dialogSays(main.getString(R.string.force_update_message)));
		Dialog offer = ShadowDialog.getLatestDialog();
		assertFalse(shadowOf(offer).isCancelable());
		// Its "否" finishes, kills the process and calls System.exit(0): not run here.
		assertTrue(MyAutoUpdate.needForceUpdate(app));

		// Accepting shows a second non-cancelable notice and starts the download service with the
		// same APK address.
		offer.findViewById(R.id.ok).performClick();
		Dialog notice = ShadowDialog.getLatestDialog();
		assertEquals("重要更新", ((TextView) notice.findViewById(R.id.title)).getText().toString());
		assertFalse(shadowOf(notice).isCancelable());
		assertEquals(APK_URL, shadowOf(main).getNextStartedService().getStringExtra("down_url"));
	}

	@Test
	public void downloadNeedsSdcardAndNetwork() {
		// An explicit intent to the service, carrying the address the way the update dialog does.
		Intent start = new Intent(app, ApkDownloadService.class).putExtra("down_url", APK_URL);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Robolectric.buildService(ApkDownloadService.class, start).create().startCommand(0, 1);
		// Removed storage is refused with the no-sdcard message.
		assertEquals(app.getString(R.string.error_no_sdcard), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With no active network info, the service reports that there is no network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildService(ApkDownloadService.class, start).create().startCommand(0, 2);
		assertEquals(app.getString(R.string.error_no_network), ShadowToast.getTextOfLatestToast());
		// Neither refusal leaves a file behind.
		assertFalse(new File(app.getExternalFilesDir(null), ".crazyad/crazy.apk").exists());
	}

	/** Downloads the APK from a server that sends it without its length, until the service stops itself. */
	private ApkDownloadService downloadChunked() throws Exception {
		// The query makes the server send the APK without a length.
		Intent start = new Intent(app, ApkDownloadService.class).putExtra("down_url", APK_URL + "?chunked");
		ApkDownloadService service = Robolectric.buildService(ApkDownloadService.class, start).create().startCommand(0, 1).get();
		// Polls up to 200 rounds of 50 ms, running main-thread work each time, until the service
		// stops itself.
		for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(50);
			MainActivityTest.idle(50);
		}
		assertTrue(shadowOf(service).isStoppedBySelf());
		return service;
	}

	@Test
	public void downloadOfUnknownLengthFailsAndLeavesTheNextOneFree() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		downloadChunked();
		assertEquals(app.getString(R.string.title_download_apk_fail),
				notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The second run is not refused as already downloading, so the failed first run released
		// it. No installer is started, because neither run completed.
		downloadChunked();
		assertFalse(ShadowToast.showedToast(app.getString(R.string.error_downloading)));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
