/*
 * Opens an advertiser's link in an in-app WebView with JavaScript enabled, under a header bar that
 * shows the passed title. onCreate reads linkUrl and title from the intent extras and adds an http
 * scheme when the link has none. initView then configures the WebView and loads the page. Clicked
 * links stay in the same WebView, and the back key steps back through its history before closing
 * the page.
 */
package com.sollavo.crazyad.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.widget.HeaderBar;

/**
 * 广告主页面
 * 
 *
 */
@SuppressLint("ValidFragment")
public class WebADActivity extends BaseActivity {
	
	private WebView webADWv;
	
	/**
	 * 顶部栏
	 */
	private HeaderBar mHeaderBar;

	/**
	 * 广告跳转链接
	 */
	private String linkUrl;

	View.OnClickListener headerBarListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_btn:
				finish();
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_right_out);
				break;
			default:
				break;
			}
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	private void initView(String title) {
		webADWv = (WebView) findViewById(R.id.wv_adview_webview);
		
		webADWv.setOnKeyListener(listener);
		// The clients and settings are all applied before loadUrl, so the first page already loads
		// with JavaScript enabled and its links kept in-app.
		webADWv.setWebViewClient(new MyWebViewClient());
		webADWv.setWebChromeClient(new MyWebChromeClient());
		
		WebSettings settings = webADWv.getSettings();
		settings.setSupportZoom(false);// 不支持缩放
		settings.setJavaScriptCanOpenWindowsAutomatically(true);// 允许js自动打开窗口
        settings.setJavaScriptEnabled(true);// 启用js
        settings.setLoadsImagesAutomatically(true);// 支持自动加载图片 
		
		webADWv.loadUrl(linkUrl);

		mHeaderBar = (HeaderBar) findViewById(R.id.header_bar);
		if (title != null) {
			mHeaderBar.setTitle(title);
		}
		mHeaderBar.setLeftButtonOnClickedListener(headerBarListener, -1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_web_view);
		Bundle bundle = getIntent().getExtras();
		linkUrl = bundle.getString("linkUrl");
		String title = bundle.getString("title");
		
		if(linkUrl != null && !linkUrl.startsWith("http://") && !linkUrl.startsWith("https://")) {
			linkUrl = "http://" + linkUrl;
		}
		// 初始化控件
		initView(title);
	}

	View.OnKeyListener listener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only key-down events are handled, so one press acts once. Back goes to the previous
            // page in the WebView's history and consumes the event; with no history left it
            // finishes the page with the slide animation.
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return false;
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            	if(webADWv != null && webADWv.canGoBack()) {
            		webADWv.goBack();
            		return true;
            	}
            	finish();
    			overridePendingTransition(R.anim.slide_right_in,
    					R.anim.slide_right_out);
                break;

            default:
                break;
            }
            return false;
        }
	};
	
	class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
        	super.onProgressChanged(view, progress);
        }
    }
	
    //Web视图
    class MyWebViewClient extends WebViewClient{

        @Override
        public void onPageFinished(WebView view, String url) {
        }

        /**
         * Loading the url in the same view and returning true keeps every clicked link inside this
         * WebView instead of handing it to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	view.loadUrl(url);
            return true;
        }
        
    }
}
