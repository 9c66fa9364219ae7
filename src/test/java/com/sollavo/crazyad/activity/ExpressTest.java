/*
 * Checks the express-query tab's WebView and the ExpressInfoActivity that renders a tracking
 * result. The first test reaches MainActivity through MainActivityTest.launch, switches to the
 * third tab, and then calls the page's WebViewClient and WebChromeClient directly through
 * ShadowWebView to simulate navigation, a load error, a retry tap and a JavaScript alert. The
 * second test hands ExpressInfoActivity a JSON string built by showInfo and reads the rows back
 * through the list adapter, checking the texts, the joining lines and the status icon.
 */
package com.sollavo.crazyad.activity;

import static com.sollavo.crazyad.StandIns.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import android.content.Intent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.sollavo.crazyad.R;

@RunWith(RobolectricTestRunner.class)
public class ExpressTest {
	/**
	 * The page the tab loads first; the test also fetches it over the network, so that test needs
	 * network access.
	 */
	private static final String PAGE = "http://m.kuaidi100.com/index_all.html";

	/** Whether the page's WebChromeClient, taking an alert(), also ends it, so the page's script goes on. */
	public static boolean alertEnds(WebView web) {
		// A one-element array carries the flag out of the anonymous receiver.
		final boolean[] ended = { false };
		// The receiver runs when the client calls confirm or cancel on the JsResult, so ended
		// becomes true only if the alert was released.
		JsResult alert = new JsResult(new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult result) {
				ended[0] = true;
			}
		});
		// Both parts are needed: true from onJsAlert says the client took the alert, and ended
		// says it let the script go on.
		return shadowOf(web).getWebChromeClient().onJsAlert(web, web.getUrl(), "请输入快递单号", alert) && ended[0];
	}

	@Test
	public void queryTabLoadsItsPageAndRetriesAfterLoadError() throws Exception {
		MainActivity main = MainActivityTest.launch(RuntimeEnvironment.getApplication());
		((RadioGroup) main.findViewById(R.id.rg_nav_content)).getChildAt(2).performClick();
		// Idles half a second of virtual time, so the tab switch and the first page load can run.
		MainActivityTest.idle(500);
		WebView web = (WebView) main.findViewById(R.id.webview);
		View page = (View) web.getParent();
		ShadowWebView shadowWeb = shadowOf(web);
		assertEquals(PAGE, shadowWeb.getLastLoadedUrl());
		InputStream in = new URL(PAGE).openStream();
		// Fails if the live page no longer has the tracking-number field named postid.
		assertTrue(new String(in.readAllBytes(), "UTF-8").contains("name=\"postid\""));
		in.close();

		String result = "http://m.kuaidi100.com/result.html?type=顺丰速运&postid=SF1000000001";
		WebViewClient client = shadowWeb.getWebViewClient();
		// True means the client loads the URL itself in the same WebView, which the shadow records
		// as the last loaded URL.
		assertTrue(client.shouldOverrideUrlLoading(web, result));
		assertEquals(result, shadowWeb.getLastLoadedUrl());
		// A connection error must show the tips view and hide the progress view.
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", result);
		assertEquals(View.VISIBLE, page.findViewById(R.id.tips).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.progress).getVisibility());

		// Runs the callbacks of a successful load before the retry, so the retried load can end
		// normally.
		shadowWeb.performSuccessfulPageLoadClientCallbacks();
		// Tapping the tips retries the failed result URL, so it is still the last loaded URL
		// afterwards while the tips and progress views are hidden again.
		page.findViewById(R.id.tips).performClick();
		MainActivityTest.idle(100);
		assertEquals(result, shadowWeb.getLastLoadedUrl());
		assertEquals(View.GONE, page.findViewById(R.id.tips).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.progress).getVisibility());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertFalse(web.getSettings().getBlockNetworkImage());
		assertTrue(alertEnds(web));
	}

	private static ExpressInfoActivity showInfo(int status) throws Exception {
		// Three events, newest first, so position 2 is the oldest.
		JSONArray data = new JSONArray()
				.put(new JSONObject().put("time", "2026-12-03 10:20").put("context", "已签收，签收人：本人"))
				.put(new JSONObject().put("time", "2026-12-03 08:05").put("context", "快件正在派送中"))
				.put(new JSONObject().put("time", "2026-12-01 16:00").put("context", "顺丰速运已收取快件"));
		JSONObject info = new JSONObject().put("expTextName", "顺丰速运").put("expSpellName", "shunfeng")
				.put("mailNo", "SF1000000001").put("status", status).put("errCode", 0).put("data", data);
		// The activity takes everything from one string extra holding the JSON.
		Intent intent = new Intent().putExtra("express_info", info.toString());
		return Robolectric.buildActivity(ExpressInfoActivity.class, intent).setup().get();
	}

	private static View row(ExpressInfoActivity info, int position) {
		ListView list = (ListView) info.findViewById(R.id.list);
		// Asks the adapter for a view with no convertView, so each row is bound afresh rather than
		// read from the list on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static int icon(View row) {
		// Identifies the icon by the resource id its drawable was created from, which Robolectric
		// records.
		return shadowOf(((ImageView) row.findViewById(R.id.remark_icon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void expressInfoShowsStatusAndTimelineWithStatusIcon() throws Exception {
		ExpressInfoActivity delivered = showInfo(3);
		View screen = delivered.getWindow().getDecorView();
		assertEquals("快递公司：顺丰速运", text(screen, R.id.company));
		assertEquals("运单号：SF1000000001", text(screen, R.id.express_id));
		assertEquals("状态：已签收", text(screen, R.id.status));
		assertEquals(3, ((ListView) delivered.findViewById(R.id.list)).getAdapter().getCount());
		View first = row(delivered, 0), middle = row(delivered, 1), last = row(delivered, 2);
		assertEquals("已签收，签收人：本人", text(first, R.id.remark));
		assertEquals("2026-12-03 10:20", text(first, R.id.date));
		// The line above the first row and the line below the last are hidden, so the timeline
		// only joins consecutive events.
		assertEquals(View.INVISIBLE, first.findViewById(R.id.remark_line_top).getVisibility());
		assertEquals(View.VISIBLE, middle.findViewById(R.id.remark_line_bottom).getVisibility());
		assertEquals(View.INVISIBLE, last.findViewById(R.id.remark_line_bottom).getVisibility());
		assertEquals(R.drawable.remark_common, icon(first));
		assertEquals(R.drawable.remark_common, icon(middle));
		// Only the row at the last position gets the status icon; with status 3 it is
		// remark_checked and the others keep remark_common.
		assertEquals(R.drawable.remark_checked, icon(last));

		ExpressInfoActivity returned = showInfo(4);
		assertEquals("状态：退回", text(returned.getWindow().getDecorView(), R.id.status));
		// With status 4 the same last row switches to remark_return.
		assertEquals(R.drawable.remark_return, icon(row(returned, 2)));
	}
}
