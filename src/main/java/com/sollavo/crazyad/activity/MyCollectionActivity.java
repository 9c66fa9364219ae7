/*
 * Shows the user's answer history as a pull-to-refresh list that grows one page at a time.
 * onCreate shows the spinner and requests a page directly, and each pull requests the adapter's
 * next page index in the same way. requestData posts the logged-in user's id and session on a new
 * thread guarded by isRequesting. historyHandler then, on the main thread, either shows a failure
 * toast or parses the reply and appends the items, and in both cases it ends the refresh and
 * clears the flag. A server error code shows an empty-state tip when no items exist, or a "no more
 * data" toast when earlier pages are shown.
 */
package com.sollavo.crazyad.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavo.crazyad.BaseHandler;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.adapter.AnswerHistoryAdapter;
import com.sollavo.crazyad.model.AnswerHistoryModel;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.Utils;
import com.sollavo.crazyad.widget.HeaderBar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏页
 * 
 */
public class MyCollectionActivity extends BaseActivity {

	private PullToRefreshListView answerHistory;
	private TextView tipTv;
	
	private HeaderBar mHeaderBar;

	/**
	 * Holds only the most recently parsed page; the adapter keeps the accumulated items.
	 */
	private List<AnswerHistoryModel> historyList = null;
	private AnswerHistoryAdapter historyAdapter;

	/**
	 * Set on the request thread and cleared on the main thread; while it is set, a new requestData
	 * thread sends nothing, so a pull during a request issues no second request, and the pending
	 * reply stops the spinner.
	 */
	private boolean isRequesting = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answer_history_list);
		initView();
		answerHistory.setRefreshing();
		// The served PullToRefresh 2.1.1 shows the spinner on setRefreshing but calls no listener.
		requestData(historyAdapter.getNextPageIndex());
	}
	
	private void initView() {
		answerHistory = (PullToRefreshListView) findViewById(R.id.lv_answer_history);
		tipTv = (TextView) findViewById(R.id.tips);
		
		mHeaderBar = (HeaderBar)findViewById(R.id.header_bar);
		mHeaderBar.setLeftButtonOnClickedListener(listener, -1);
	
		// The adapter starts with no list and is filled only through addPageItems; it also
		// supplies the page number for each request.
		historyAdapter = new AnswerHistoryAdapter(this, null);
		answerHistory.setAdapter(historyAdapter);
		
		answerHistory.setVisibility(View.VISIBLE);
		tipTv.setVisibility(View.GONE);

		answerHistory.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Formats the current time as an abbreviated date and time for the last-updated
				// label.
				String label = DateUtils.formatDateTime(
						MyCollectionActivity.this, System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				int pageNo = historyAdapter.getNextPageIndex();
				requestData(pageNo);
			}
		});

	}
	
	private void requestData(final int pageIndex) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!isRequesting) {
					isRequesting = true;
					// sPerson is dereferenced directly, so this screen needs a logged-in user; a
					// null sPerson would throw on the request thread before any reply is sent.
					PersonalInfoModel sPerson = PersonalInfoModel.sPerson;
					params = new ArrayList<>();
					params.add(new BasicNameValuePair("uid", sPerson.getId()));
					params.add(new BasicNameValuePair("sessionId", sPerson.getSessionId()));
					params.add(new BasicNameValuePair("sign", "sign"));
					params.add(new BasicNameValuePair("pageNo", String.valueOf(pageIndex)));

					reqResult = HttpClientUtils.sendPostRequest(
							"http://app.service.example/app/Answer_List.do", params);
					sendHandlerMessage(historyHandler, reqResult);
				}
			}
		}).start();
	}

	/**
	 * 答题历史处理器
	 */
	Handler historyHandler = new BaseHandler<MyCollectionActivity>(this) {
		public void handleMessage(Message msg) {
			reqResult = msg.getData().getString("reqResult");
			if (Utils.isBlankString(reqResult)) {
				DialogFactory.showToast(MyCollectionActivity.this, "很遗憾，加载失败...",
						Toast.LENGTH_LONG).show();
			} else {
				parseHistoryResponse();
			}
			// Runs for failed and parsed replies alike, so the spinner always stops and the next
			// pull can send a request.
			answerHistory.onRefreshComplete();
			isRequesting = false;
		};
	};

	/**
	 * 答题历史列表接口返回数据解析
	 */
	protected void parseHistoryResponse() {
		super.parseResponse();
		if (Utils.isNotBlankString(resultCode)) {
			// With no items yet, the list is hidden and the empty-state tip is shown; with items,
			// the list stays and only a short toast reports that no more data exists.
			if (historyAdapter == null || historyAdapter.getCount() <= 0) {
				tipTv.setText("尚无盈利记录");
				tipTv.setVisibility(View.VISIBLE);
				answerHistory.setVisibility(View.GONE);
			}else{
				DialogFactory.showToast(MyCollectionActivity.this, getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
			}
		} else {
			try {
				JSONObject jsonObj = new JSONObject(reqResult);
				historyList = AnswerHistoryModel.getModelListByJson(jsonObj);
				// An empty page adds nothing, so the list is left unchanged.
				if (historyList.size() > 0) {
					historyAdapter.addPageItems(historyList);
				}
			} catch (JSONException e) {
				Log.e("CrazyAD","答题历史数据解析失败");
				e.printStackTrace();
			}
		}
		answerHistory.onRefreshComplete();
		isRequesting = false;
	}
	
	View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_btn:
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				break;
			}
		}
	};
}
