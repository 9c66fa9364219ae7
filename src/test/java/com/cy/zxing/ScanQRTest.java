/*
 * Robolectric tests of the QR scan flow. The first test goes from the personal tab of MainActivity
 * to ScanQRActivity, feeds synthetic preview frames through the shadow camera, and follows the
 * decoded text into ScanQRResultActivity, its WebView and the browser hand-off. The second test
 * starts ScanQRResultActivity directly through its static starter to check plain text and a host
 * given without a scheme. frame builds the camera buffers, and awaitFinish pumps the main looper
 * until the scan screen closes.
 */
package com.cy.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.activity.MainActivity;
import com.sollavo.crazyad.activity.ExpressTest;
import com.sollavo.crazyad.activity.MainActivityTest;

@RunWith(RobolectricTestRunner.class)
public class ScanQRTest {

	/** A camera preview frame (NV21, white) of the given size, with a QR code of the text in its middle when text is set. */
	private static byte[] frame(Camera.Size size, String text) throws Exception {
		// This is the NV21 size: a full luma plane plus interleaved chroma at half of that. For
		// 640x480 that is 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 128 in the chroma bytes means no colour; the next fill then sets the whole luma plane to
		// 255, which gives white.
		Arrays.fill(frame, (byte) 128);
		Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
		if (text != null) {
			BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
			// The 300x300 code is centred, so the preview must be at least 300 in each dimension,
			// or left/top go negative and writes land outside the code's area.
			int left = (size.width - 300) / 2, top = (size.height - 300) / 2;
			for (int y = 0; y < 300; y++) {
				for (int x = 0; x < 300; x++) {
					if (qr.get(x, y)) {
						// Only luma is written: dark modules become 0 and light ones stay white.
						frame[(top + y) * size.width + left + x] = 0;
					}
				}
			}
		}
		return frame;
	}

	/** Runs the main looper on (the decode thread answers on it) until the activity finishes. */
	private static void awaitFinish(Activity activity) throws Exception {
		// Up to 100 rounds, each a 50 ms sleep followed by MainActivityTest.idle(100), before the
		// assert reports a timeout.
		for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
			Thread.sleep(50);
			MainActivityTest.idle(100);
		}
		assertTrue("timed out", activity.isFinishing());
	}

	@Test
	public void personalCenterScanDecodesPreviewFrameAndShowsPage() throws Exception {
		MainActivity main = MainActivityTest.launch(RuntimeEnvironment.getApplication());
		((RadioGroup) main.findViewById(R.id.rg_nav_content)).getChildAt(3).performClick();
		MainActivityTest.idle(500);
		View page = main.findViewById(R.id.member_grade);
		// Climbs from a view inside the personal page until its parent is the view pager, so
		// right_btn is looked up only within that page.
		while (page.getParent() != main.findViewById(R.id.view_pager)) {
			page = (View) page.getParent();
		}
		page.findViewById(R.id.right_btn).performClick();
		Intent start = shadowOf(main).getNextStartedActivity();
		assertEquals(ScanQRActivity.class.getName(), start.getComponent().getClassName());

		ScanQRActivity scan = Robolectric.buildActivity(ScanQRActivity.class, start).setup().get();
		// the device makes the preview surface; the app opens the camera on it and asks for frames
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scan.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		// A copy of the list is iterated, so the loop is unaffected by changes a callback makes to
		// the holder's callbacks.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		// The camera the activity opened is read from its field "mCamera", because the activity
		// exposes no accessor.
		Camera camera = ReflectionHelpers.getField(scan, "mCamera");
		ShadowCamera shadowCamera = shadowOf(camera);
		assertTrue(shadowCamera.isPreviewing());
		assertSame(holder, shadowCamera.getPreviewDisplay());
		MainActivityTest.idle(10);
		Camera.Size size = camera.getParameters().getPreviewSize();

		// A blank frame must not decode: after giving the decode thread time, the activity is
		// still open and nothing was started.
		shadowCamera.invokePreviewCallback(frame(size, null));
		Thread.sleep(300);
		MainActivityTest.idle(1000);
		assertFalse(scan.isFinishing());
		assertNull(shadowOf(scan).getNextStartedActivity());

		String url = "http://www.vendor.example/";
		shadowCamera.invokePreviewCallback(frame(size, url));
		// A frame carrying the address makes ScanQRActivity start the result screen, passing the
		// text under "qr_content", and finish.
		awaitFinish(scan);
		Intent shown = shadowOf(scan).getNextStartedActivity();
		assertEquals(ScanQRResultActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals(url, shown.getStringExtra("qr_content"));

		ScanQRResultActivity result = Robolectric.buildActivity(ScanQRResultActivity.class, shown).setup().get();
		WebView web = (WebView) result.findViewById(R.id.webview);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, result.findViewById(R.id.webview_layout).getVisibility());
		assertTrue(ExpressTest.alertEnds(web));
		// With a loaded page, the browser button sends ACTION_VIEW with the scanned address.
		result.findViewById(R.id.open_in_browser_btn).performClick();
		Intent browser = shadowOf(result).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(url, browser.getDataString());

		// a download link on the page is not loaded: it shows as the real address, which the browser then gets
		String apk = "http://www.vendor.example/upload/CrazyAD.apk";
		// The hit test marks the navigation as a link with that target. shouldOverrideUrlLoading
		// must take it (return true) without loading it, and the page switches to showing the
		// target in qr_real_addr, which the browser button then uses instead.
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, apk));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, apk));
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, result.findViewById(R.id.str_content).getVisibility());
		assertEquals(apk, ((TextView) result.findViewById(R.id.qr_real_addr)).getText().toString());
		result.findViewById(R.id.open_in_browser_btn).performClick();
		assertEquals(apk, shadowOf(result).getNextStartedActivity().getDataString());
	}

	@Test
	public void resultWithoutAddressShowsPlainTextAndWwwGetsHttp() {
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		// Text that is not an address is shown as plain text with the warning, no web view, a
		// hidden right button and nothing loaded.
		ScanQRResultActivity.startScanQRResultActivity(from, "SF1000000001");
		ScanQRResultActivity text = Robolectric.buildActivity(ScanQRResultActivity.class,
				shadowOf(from).getNextStartedActivity()).setup().get();
		assertEquals("SF1000000001", ((TextView) text.findViewById(R.id.qr_content)).getText().toString());
		assertEquals(View.VISIBLE, text.findViewById(R.id.str_content).getVisibility());
		assertEquals(View.VISIBLE, text.findViewById(R.id.warning).getVisibility());
		assertEquals(View.GONE, text.findViewById(R.id.webview_layout).getVisibility());
		assertEquals(View.INVISIBLE, text.findViewById(R.id.right_btn).getVisibility());
		assertNull(shadowOf((WebView) text.findViewById(R.id.webview)).getLastLoadedUrl());

		ScanQRResultActivity.startScanQRResultActivity(from, "www.vendor.example");
		ScanQRResultActivity www = Robolectric.buildActivity(ScanQRResultActivity.class,
				shadowOf(from).getNextStartedActivity()).setup().get();
		assertEquals("http://www.vendor.example", shadowOf((WebView) www.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
