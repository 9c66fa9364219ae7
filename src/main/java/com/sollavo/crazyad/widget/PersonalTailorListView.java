/*
 * Pages tailored items from a server into a pull-to-refresh list. init sets up the adapter and
 * refresh listener and starts the first load. Each load posts on a new thread and sends the
 * response text to mHandler, which parses it on the handler's thread, appends new items to both
 * mPersonalTailorModelList and the adapter, ends the refresh and clears isRequesting. Pulling asks
 * for the adapter's next page, so items pile up rather than being replaced.
 */
package com.sollavo.crazyad.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.sollavo.crazyad.BaseHandler;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.adapter.PersonalTailorAdapter;
import com.sollavo.crazyad.cache.ImageFetcher;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.model.PersonalTailorModel;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalTailorListView extends PullToRefreshListView {

	
	private Activity mActivity;
	private PersonalInfoModel mPerson;
	private PersonalTailorAdapter mPersonalTailorAdapter;
	private ImageFetcher mImageFetcher;
	private List<PersonalTailorModel> mPersonalTailorModelList = new ArrayList<PersonalTailorModel>();
	/**
	 * Set on the worker thread and cleared in handleMessage; while it is true, a new request
	 * thread exits without sending anything.
	 */
	private boolean isRequesting = false;
	private static final int PERSONAL_TAILORSIZE = 20;	
	Handler mHandler = new BaseHandler<Activity>(mActivity) {

		@Override
		public void handleMessage(Message msg) {

			Bundle b = msg.getData();
			String reqResult = b.getString("reqResult");
			// A blank response counts as a failed load; in every case the refresh indicator is
			// stopped and a new request is allowed.
			if (Utils.isBlankString(reqResult)) {
				DialogFactory.showToast(mActivity, "很遗憾，加载失败...",
						Toast.LENGTH_LONG).show();
			} else {
				parsePersonalTailorListResponse(reqResult);
			}
			onRefreshComplete();
			isRequesting = false;
		}
	};

	public PersonalTailorListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void parsePersonalTailorListResponse(String reqResult) {

		JSONObject json = null;
		String resultCode = "";
		try {
			json = new JSONObject(reqResult);
			// If "result" is missing, json is already set while resultCode stays empty, so the
			// item parse below still runs on it.
			resultCode = json.getJSONObject("result")
					.getString("resultCode");
			json.getJSONObject("result").getString("message");
		} catch (JSONException e) {
			Log.e("CrazyAD", "Response信息解析异常");
			e.printStackTrace();
		}

		// Only a blank resultCode is treated as success; any non-blank code shows the no-more-data
		// toast.
		if (json != null && Utils.isBlankString(resultCode)) {
			try {
				PersonalTailorModel personalTailorModel = new PersonalTailorModel();
				List<PersonalTailorModel> personalTailorModelList = personalTailorModel
						.getModelListByJson(json);
				// A null or empty page also means there is no more data.
				if ((personalTailorModelList != null && personalTailorModelList.size() > 0)) {
					mPersonalTailorModelList.addAll(personalTailorModelList);
					mPersonalTailorAdapter.addPageItems(personalTailorModelList);
				} else {
					DialogFactory.showToast(mActivity, getResources()
							.getString(R.string.no_more_data),
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				DialogFactory.showToast(mActivity, "数据加载失败...",
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		} else {
			DialogFactory.showToast(mActivity,
					getResources().getString(R.string.no_more_data),
					Toast.LENGTH_SHORT).show();
		}

	}

	private void requestData(int pageIndex) {

		Runnable mRunnable = new Runnable() {
			@Override
			public void run() {
				// The check runs on the worker thread, so the caller gets no sign that a request
				// was dropped.
				if (isRequesting) {
					return;
				}
				isRequesting = true;

				HttpClientUtils.MyHttpParams params = new HttpClientUtils.MyHttpParams();
				// pageNo is the page index passed in and pageSize is fixed at 20.
				params.add("pageNo", String.valueOf(pageIndex)).add(
						"pageSize", String.valueOf(PERSONAL_TAILORSIZE));
				String reqResult = HttpClientUtils
						.sendPostRequest(
								"http://app.service.example/app/APPfindPersonalTailorList.do",
								params);
				Message msg = new Message();
				Bundle b = new Bundle();
				// The raw response, possibly blank, travels in the Bundle under reqResult, the key
				// handleMessage reads.
				b.putString("reqResult", reqResult);
				msg.setData(b);
				mHandler.sendMessage(msg);
			}
		};
		new Thread(mRunnable).start();
	}

	public void init(Activity activity, PersonalInfoModel person,
			ImageFetcher imageFetcher) {
		mActivity = activity;
		mPerson = person;
		mImageFetcher = imageFetcher;
		// The adapter starts with a null list; pages reach it only through addPageItems.
		mPersonalTailorAdapter = new PersonalTailorAdapter(mActivity, null, mImageFetcher);
		setAdapter(mPersonalTailorAdapter);

		setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Update the LastUpdatedLabel
				String label = DateUtils.formatDateTime(mActivity,
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				requestData(mPersonalTailorAdapter.getNextPageIndex());
			}
		});
		// If items are already held from an earlier load on this view, they are handed to the new
		// adapter instead of being fetched again.
		if (mPersonalTailorModelList == null || mPersonalTailorModelList.size() == 0) {
			requestData(mPersonalTailorAdapter.getNextPageIndex());
		} else {
			mPersonalTailorAdapter.addPageItems(mPersonalTailorModelList);
		}
	}

}
