/*
 * Base for fragments that load their data lazily, keep an image loader, and run HTTP responses
 * through a shared parse step. This class calls initData at most once, the first time the fragment
 * is both visible to the user and past onCreateView, either from setUserVisibleHint or from
 * onResume. Subclasses inflate mView, post request results through sendHandlerMessage, and read
 * the parsed resultCode and resultMsg after parseResponse. The ImageFetcher has tasks exited early
 * and its cache flushed in onPause, is resumed in onResume, and has its cache closed in onDestroy.
 */
package com.sollavo.crazyad.fragment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.cache.ImageFetcher;
import com.sollavo.crazyad.utils.Utils;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseFragment extends Fragment {

	/**
	 * These are static, so every fragment and every call to sendHandlerMessage overwrites the same
	 * last message and bundle.
	 */
	public static Message message;
	public static Bundle bundle;
	protected Activity activity;
	protected Application application;
	protected Context context;
	protected boolean isVisiable = false;

	private boolean needInit = true;
	protected View mView;
	private boolean isViewCreated = false;
	protected ImageFetcher mImageFetcher;

	/**
	 * Request state shared with subclasses: reqResult holds the raw response text, and
	 * parseResponse fills the next four fields from it.
	 */
	public String reqResult;
	public JSONObject result;
	public JSONObject codeInfo;
	public String resultCode;
	public String resultMsg;
	public List<BasicNameValuePair> params;

	private void init(Application app, Activity act, Context cont) {
		application = app;
		activity = act;
		context = cont;
	}

	private void initImageFetcher() {
		// The default image size is the full screen width, with -1 passed for the height.
		mImageFetcher = ImageFetcher.getInstance(getActivity());
		mImageFetcher.setLoadingImage(R.drawable.default_ad_pic);
		mImageFetcher.setDefaultImageSize(
				Utils.getScreenWidth(getActivity()), -1);
	}

	/**
	 * Wraps the text under the key reqResult in a new Message and posts it, so handleMessage runs
	 * on the handler's thread rather than the caller's.
	 */
	public static void sendHandlerMessage(Handler handler, String reqResult) {
		message = new Message();
		bundle = new Bundle();
		bundle.putString("reqResult", reqResult);
		message.setData(bundle);
		handler.sendMessage(message);
	}

	public void dipatchTouchEvent(MotionEvent event) {
		if (mView != null)
			mView.dispatchTouchEvent(event);
	}

	/**
	 * Valid only after a subclass has assigned mView, typically in its onCreateView.
	 */
	protected View findViewById(int id) {
		return mView.findViewById(id);
	}

	/**
	 * 延迟加载
	 */
	protected abstract void initData();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		init(activity.getApplication(), activity, activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initImageFetcher();
	}

	/**
	 * 提前初始化viewCreated标志.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Set here so that a later setUserVisibleHint(true) can trigger the lazy load once the
		// view exists.
		isViewCreated = true;
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
	}

	/**
	 * 监听登录
	 */
	public abstract void onLogin();

	/**
	 * 监听登出
	 */
	public abstract void onLogout();

	/**
	 * 监听进入
	 */
	public abstract void onEnter();

	/**
	 * 监听离开
	 */
	public abstract void onLeave();

	@Override
	public void onPause() {

		super.onPause();
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (needInit && getUserVisibleHint()) {

			initData();
			needInit = false;
		}
		mImageFetcher.setExitTasksEarly(false);
	}

	/**
	 * Expects a body shaped like {"result":{"resultCode":..,"message":..}}. On a JSON error the
	 * stack trace is printed and any field not yet assigned keeps its previous value.
	 */
	public void parseResponse() {

		try {
			result = new JSONObject(reqResult);
			codeInfo = result.getJSONObject("result");
			resultCode = codeInfo.getString("resultCode");
			resultMsg = codeInfo.getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			isVisiable = true;
		} else {
			isVisiable = false;
		}
		if (isViewCreated && needInit && isVisibleToUser) {

			initData();
			needInit = false;
		}
	}

	public void startActivity(Context context, Class<?> cls, Bundle data) {
		Intent intent = new Intent();
		intent.setClass(context, cls);
		if (data != null) {
			intent.putExtras(data);
		}
		startActivity(intent);
		Activity activity = getActivity();
		if (activity != null) {
			activity.overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_left_out);
		}
	}

	public void startActivityForResult(Context context, Class<?> cls,
			Bundle data, int requestCode) {
		Intent intent = new Intent();
		intent.setClass(context, cls);
		if (data != null) {
			intent.putExtras(data);
		}
		startActivityForResult(intent, requestCode);
		Activity activity = getActivity();
		if (activity != null) {
			activity.overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_left_out);
		}
	}

}
