/*
 * Shows the user's transfer history, page by page, in a pull-to-refresh list. onCreate builds the
 * views, starts the spinner and requests the page the adapter names as next; each later pull does
 * the same, and parsed rows are added to the adapter. requestData posts the uid, session id and
 * page number on a worker thread and sends the reply to historyHandler. The handler parses a
 * non-blank reply, then ends the refresh and clears isRequesting. An error code with an empty
 * adapter swaps the list for a tip text; with rows already shown it only toasts that there is no
 * more data.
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
import com.sollavo.crazyad.adapter.TransferHistoryAdapter;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.model.TransferHistoryModel;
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
 * 转账历史记录界面
 */
public class TransferHistoryActivity extends BaseActivity {

	/**
	 * 转账历史列表
	 */
	private PullToRefreshListView transferHistory;
	/**
	 * 顶部栏
	 */
	private HeaderBar mHeaderBar;
	/**
	 * 提示信息Tv
	 */
	private TextView tipTv;
	/**
	 * 转账历史列表适配器
	 */
	private TransferHistoryAdapter historyAdapter;
	/**
	 * 转账历史数据
	 */
	private List<TransferHistoryModel> historyList = null;

	/**
	 * Guards against overlapping requests. It is set on the worker thread before posting and
	 * cleared only after the handler has processed the reply, so a pull made while a request is
	 * pending starts a thread that returns without posting.
	 */
	private boolean isRequesting = false;

	View.OnClickListener listener = new View.OnClickListener() {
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answer_history_list);
		// 初始化控件
		initView();
		// 加载数据
		transferHistory.setRefreshing();
		// The served PullToRefresh 2.1.1 shows the spinner on setRefreshing but calls no listener.
		requestData(historyAdapter.getNextPageIndex());
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		transferHistory = (PullToRefreshListView) findViewById(R.id.lv_answer_history);
		tipTv = (TextView) findViewById(R.id.tips);
		mHeaderBar = (HeaderBar) findViewById(R.id.header_bar);
		mHeaderBar.setLeftButtonOnClickedListener(listener, -1);
		// 初始化适配器
		historyAdapter = new TransferHistoryAdapter(this, null);
		transferHistory.setAdapter(historyAdapter);
		// 初始化ListView
		transferHistory.setVisibility(View.VISIBLE);
		tipTv.setVisibility(View.GONE);
		transferHistory
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								TransferHistoryActivity.this,
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);

						// Do work to refresh the list here.
						int pageIndex = historyAdapter.getNextPageIndex();
						requestData(pageIndex);
					}
				});
	}

	/**
	 * 请求转账历史数据
	 * 
	 * @param pageIndex
	 *            页码
	 */
	private void requestData(int pageIndex) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!isRequesting) {
					isRequesting = true;
					PersonalInfoModel personalInfo = PersonalInfoModel.sPerson;
					params = new ArrayList<>();
					params.add(new BasicNameValuePair("uid", personalInfo
							.getId()));
					params.add(new BasicNameValuePair("sessionId",
							personalInfo.getSessionId()));
					params.add(new BasicNameValuePair("sign", "sign"));
					params.add(new BasicNameValuePair("pageNo", String
							.valueOf(pageIndex)));
					reqResult = HttpClientUtils.sendPostRequest(
							"https://app.service.example/app/WithdrawList.do", params);
					sendHandlerMessage(historyHandler, reqResult);
				}
			}
		}).start();
	}

	/**
	 * 用于转账历史记录请求返回消息的handler
	 */
	Handler historyHandler = new BaseHandler<TransferHistoryActivity>(this) {
		@Override
		public void handleMessage(Message msg) {
			reqResult = msg.getData().getString("reqResult");
			if (Utils.isBlankString(reqResult)) {
				DialogFactory.showToast(TransferHistoryActivity.this,
						"很遗憾，加载失败...", Toast.LENGTH_LONG).show();
			} else {
				parseHistoryResponse();
			}
			// Reset here as well as inside parseHistoryResponse, so a blank reply, which skips
			// parsing, still stops the spinner and allows the next pull.
			transferHistory.onRefreshComplete();
			isRequesting = false;
		};
	};

	/**
	 * 解析返回的转账历史列表信息
	 */
	protected void parseHistoryResponse() {
		super.parseResponse();
		// A non-blank resultCode means no page was returned. The list gives way to the tip text
		// only when the adapter holds no rows, e.g. a failing first request leaves 0 rows and
		// shows the no-records tip, while a failure after earlier pages only toasts.
		if (Utils.isNotBlankString(resultCode)) {
			if (historyAdapter != null && historyAdapter.getCount() <= 0) {
				tipTv.setText("尚无转账记录");
				tipTv.setVisibility(View.VISIBLE);
				transferHistory.setVisibility(View.GONE);
			} else {
				DialogFactory.showToast(this,
						getResources().getString(R.string.no_more_data),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			try {
				JSONObject jsonObject = new JSONObject(reqResult);
				// Rows are added only when the parsed list has entries; a body that is not valid
				// JSON is logged and leaves the current rows unchanged.
				historyList = TransferHistoryModel.getModelListByJson(jsonObject);
				if(historyList.size() > 0) {
					historyAdapter.addPageItems(historyList);
				}
			} catch (JSONException e) {
				Log.e("CrazyAD", "转账历史数据解析失败");
				e.printStackTrace();
			}
		}
		transferHistory.onRefreshComplete();
		isRequesting = false;
	}
}
