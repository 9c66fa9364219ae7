/*
 * Shows the text of a scanned QR code, and when that text looks like a web address, loads it in an
 * embedded WebView instead. The text arrives as the "qr_content" extra set by
 * startScanQRResultActivity. onCreate stores it before initView, and initView calls initWebView
 * before choosing the visible panel, because that choice needs mWebView and mWebViewLayout. The
 * header's right button flips between the page and the raw text, and the open-in-browser button
 * passes an address to BrowserUtils. The inner clients drive the progress bar, the retry tip and
 * image blocking while pages load.
 */
package com.cy.zxing;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.activity.BaseActivity;
import com.sollavo.crazyad.widget.HeaderBar;

/**
 * 自定义的扫描结果展示 Activity
 */
public class ScanQRResultActivity extends BaseActivity implements View.OnClickListener {
    private Button mOpenBrowserBtn;
    private TextView mRealAddText;
    private TextView mRealAddrTitle;
    private ImageButton mRightBtn;
    private FrameLayout mStrContent;
    private ProgressBar mProgressBar;
    private String mQRContent;
    private WebView mWebView;
    private RelativeLayout mWebViewLayout;
    private TextView mWarningText;
    private TextView mTips;

    private String getValidUrl(String url) {
        String validUrl = null;
        if (!TextUtils.isEmpty(mQRContent)) {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                validUrl = url;
            } else if (url.startsWith("www.")) {
                validUrl = "http://" + url;
            }
        }
        return validUrl;
    }

    /**
     * Switches to the text panel with its warning. A non-empty url is also shown as the real
     * address, which onClick then prefers over the scanned text when opening a browser.
     */
    private void hideWebView(String url) {
        mWebViewLayout.setVisibility(View.GONE);
        mStrContent.setVisibility(View.VISIBLE);
        mWarningText.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(url)) {
            mRealAddText.setText(url);
            mRealAddrTitle.setVisibility(View.VISIBLE);
            mRealAddText.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {
        HeaderBar headerBar = (HeaderBar) findViewById(R.id.header_bar);
        headerBar.setLeftButtonOnClickedListener(this, -1);
        headerBar.setTitle(getResources().getString(R.string.qr_content));
        headerBar.setRightButtonOnClickedListener(this, R.drawable.ic_header_more);
        mOpenBrowserBtn = (Button) findViewById(R.id.open_in_browser_btn);
        mOpenBrowserBtn.setOnClickListener(this);
        mStrContent = (FrameLayout) findViewById(R.id.str_content);
        mRightBtn = (ImageButton) findViewById(R.id.right_btn);

        mWarningText = (TextView) findViewById(R.id.warning);
        mRealAddrTitle = (TextView) findViewById(R.id.qr_real_addr_title);
        mRealAddText = (TextView) findViewById(R.id.qr_real_addr);


        // The raw text is always filled in, even when a page loads, so toggle can reveal it later.
        TextView contentText = (TextView) findViewById(R.id.qr_content);
        contentText.setText(mQRContent);

        initWebView();
        String url = getValidUrl(mQRContent);
        if (url != null) {
            mWebView.loadUrl(url);
            mWebViewLayout.setVisibility(View.VISIBLE);
            mStrContent.setVisibility(View.GONE);
        } else {
            // Without a loadable URL there is no page to flip to, so the toggle button is hidden
            // but keeps its layout space.
            mRightBtn.setVisibility(View.INVISIBLE);
            hideWebView(null);
        }
    }

    private void initWebView() {
        mWebViewLayout = (RelativeLayout) findViewById(R.id.webview_layout);
        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        mWebView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Network images stay blocked until onPageFinished lifts the block, so page text can
        // render before images arrive.
        webSettings.setBlockNetworkImage(true);
        webSettings.setJavaScriptEnabled(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyWebChromeClient());

        mTips = (TextView) findViewById(R.id.tips);
        // Tapping the tip reloads the current URL. onReceivedError makes the tip visible and
        // onPageStarted hides it again.
        mTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView != null) {
                    mWebView.loadUrl(mWebView.getUrl());
                }
            }
        });
    }

    /**
     * Any exception from startActivity, including no activity handling the intent, is caught and
     * reported with a short toast instead of crashing the screen.
     */
    private void openUrlInBrowser(String url) {
        try {
            startActivity(BrowserUtils.getPreferredBrowserIntent(this, url));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "对不起，没找到合适的应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts ScanQRResultActivity
     *
     * @param context   context used to start the activity
     * @param qrContent scanned QR code content
     */
    public static void startScanQRResultActivity(
            Context context, String qrContent) {
        Intent intent = new Intent();
        intent.setClass(context, ScanQRResultActivity.class);
        intent.putExtra("qr_content", qrContent);
        context.startActivity(intent);
    }

    /**
     * Decides the direction only from the WebView layout's current visibility, so repeated taps
     * alternate between the page and the text panel.
     */
    private void toggle() {
        if (mWebViewLayout.getVisibility() == View.GONE) {
            mWebViewLayout.setVisibility(View.VISIBLE);
            mStrContent.setVisibility(View.GONE);
        } else {
            mWebViewLayout.setVisibility(View.GONE);
            mStrContent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.open_in_browser_btn:
            // The real address is set only when hideWebView receives a download link, so otherwise
            // the scanned text itself is opened.
            if (TextUtils.isEmpty(mRealAddText.getText())) {
                openUrlInBrowser(mQRContent);
            } else {
                openUrlInBrowser(mRealAddText.getText().toString());
            }
            break;

        case R.id.left_btn:
            finish();
            break;

        case R.id.right_btn:
            toggle();
            break;

        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initView because initView uses it for the text view and the URL check.
        mQRContent = getIntent().getStringExtra("qr_content");

        setContentView(R.layout.activity_scan_qr_result);
        initView();
    }

    /**
     * Confirms each JavaScript dialog's result as soon as it is raised. onJsAlert returns true so
     * no alert is shown, while the confirm and prompt handlers return whatever the superclass
     * returns.
     */
    final class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                final JsResult result) {
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                final JsResult result) {
            result.confirm();
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                String defaultValue, JsPromptResult result) {
            result.confirm();
            return super.onJsPrompt(view, url, message, message, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Lifts the image block set in initWebView and onPageStarted, and swaps the spinner
            // out for the loaded page.
            view.getSettings().setBlockNetworkImage(false);
            mProgressBar.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Blocks images again for each new navigation, so every page loads its text first.
            view.getSettings().setBlockNetworkImage(true);

            super.onPageStarted(view, url, favicon);
            mTips.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            // Shows the tap-to-retry tip and stops the spinner; the page area is left as the
            // WebView drew it.
            mTips.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        }

        /**
         * Returning true means the system never opens links elsewhere: each navigation either
         * loads in this WebView or is dropped. Links ending in .apk or .zip are not loaded, and
         * their address appears in the text panel for the browser button.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // With no hit-test result there is no tapped element to inspect, so the URL loads
            // directly without the download check.
            if (view.getHitTestResult() == null) {
                view.loadUrl(url);
            } else {
                // Downloads are shown as text instead of being loaded in the WebView
                if (url.endsWith(".apk") || url.endsWith(".zip")) {
                    hideWebView(url);
                } else {
                    view.loadUrl(url);
                }
            }
            return true;
        }
    }

}
