/*
 * Shows a single web page in a fragment and keeps all link navigation inside the same WebView.
 * onCreateView inflates the layout first, then wires the retry tip and the WebView, which start
 * loading at once. The WebViewClient swaps between the progress bar, the page and the tap-to-retry
 * tip as each load starts, finishes or fails, and holds back network images until the page is
 * finished. The chrome client confirms JavaScript alerts and confirms without showing any dialog.
 */
package com.sollavo.crazyad.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollavo.crazyad.R;

public class WebExpressQueryFragment extends BaseFragment {
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private TextView mTips;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// mView must be assigned before initView runs, because initView looks up the progress bar
		// and tip through it.
		mView = inflater.inflate(R.layout.web_express_query, container, false);
		
		initView();
		initWebView();
		
		return mView;
	}

	@Override
	protected void initData() {
	}

	@Override
	public void onLogin() {
	}

	@Override
	public void onLogout() {
	}
	
	public void onEnter() {
	}
	
	public void onLeave() {
	}
	
	private void initView() {
		mProgressBar = (ProgressBar) mView.findViewById(R.id.progress);
		mTips = (TextView) mView.findViewById(R.id.tips);
		// Tapping the tip reloads whatever URL the WebView last held; the null check covers a tap
		// that arrives before the WebView field is assigned.
		mTips.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mWebView != null) {
					
					mWebView.loadUrl(mWebView.getUrl());
					
				}
			}
		});
	}
	
	private void initWebView() {
		mWebView = (WebView) findViewById(R.id.webview);
		WebSettings ws = mWebView.getSettings();
		
		ws.setCacheMode(WebSettings.LOAD_DEFAULT);
		ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Images start blocked so text renders first; onPageFinished lifts the block and
		// onPageStarted sets it again for every new page.
		ws.setBlockNetworkImage(true);
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);
		ws.setAppCacheEnabled(true);
		
		mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.loadUrl("http://m.kuaidi100.com/index_all.html");
	}
	
	private class MyWebViewClient extends WebViewClient {

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			view.getSettings().setBlockNetworkImage(false);
			
			// The spinner is hidden and the page shown only once loading completes.
			mProgressBar.setVisibility(View.GONE);
			mWebView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			view.getSettings().setBlockNetworkImage(true);
			super.onPageStarted(view, url, favicon);
			
			// A new load hides any earlier error tip so a retry starts from a clean state.
			mTips.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// On error the retry tip appears and the spinner is dropped, and the web view's
			// visibility is left as it was.
			mTips.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
		}

		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 设置此行代码，则跳转后的链接仍然在本WebView中
            mWebView.loadUrl(url);
            // Returning true tells the WebView the host handled the URL itself, since it was
            // already passed to loadUrl above.
            return true;
        }
		
	}
	
	final class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url,
                String message, JsResult result) {
            // Confirming and returning true means no dialog is shown and the page script goes on
            // as if OK were pressed.
            result.confirm();
            return true;
        }

   @Override
   public boolean onJsConfirm(WebView view, String url, String message,
                              JsResult result) {
    // The result is confirmed before delegating, so the script always receives a positive answer.
    result.confirm();
         return super.onJsConfirm(view, url, message, result);
      }

   @Override
      public boolean onJsPrompt(WebView view, String url, String message,
                    String defaultValue, JsPromptResult result) {
         return super.onJsPrompt(view, url, message, defaultValue, result);
      }

   @Override
   public void onProgressChanged(WebView view, int newProgress) {
    super.onProgressChanged(view, newProgress);
   }

     }

}
