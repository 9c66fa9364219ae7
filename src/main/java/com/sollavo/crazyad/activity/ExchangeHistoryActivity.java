/*
 * Shows the signed-in user's exchange records in a pull-to-refresh list and loads them from the
 * server one page at a time. onCreate builds the views and requests the first page, and each later
 * pull asks the adapter for its next page index. requestData posts on a background thread and
 * hands the raw response to historyHandler on the main thread. historyHandler either shows a
 * failure toast or calls parseHistoryResponse. That method appends a parsed page to the adapter;
 * when a result code is set, it shows an empty-state tip if nothing has loaded yet and a "no more
 * data" toast otherwise.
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
import com.sollavo.crazyad.adapter.ExchangeHistoryAdapter;
import com.sollavo.crazyad.model.ExchangeHistoryModel;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.Utils;
import com.sollavo.crazyad.widget.HeaderBar;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeHistoryActivity extends BaseActivity {

	private PullToRefreshListView exchangeHistory;
	private TextView tipTv;
	private ExchangeHistoryAdapter historyAdapter;
	/**
	 * Holds only the most recently parsed page; the adapter keeps all the items loaded so far.
	 */
	private List<ExchangeHistoryModel> historyList = null;
	/**
	 * Checked on the worker thread before sending, and reset to false on the main thread after
	 * each response is handled.
	 */
	private boolean isRequesting = false;
	private HeaderBar mHeaderBar;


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

	private void initView() {
		exchangeHistory = (PullToRefreshListView) this
				.findViewById(R.id.exchange_history_list);
		tipTv = (TextView) this.findViewById(R.id.tips);
		
		mHeaderBar = (HeaderBar) findViewById(R.id.header_bar);
		mHeaderBar.setLeftButtonOnClickedListener(listener, -1);
		
		// The adapter starts with no data; pages reach it later through addPageItems.
		historyAdapter = new ExchangeHistoryAdapter(ExchangeHistoryActivity.this, null);
		exchangeHistory.setAdapter(historyAdapter);
		exchangeHistory.setVisibility(View.VISIBLE);
		tipTv.setVisibility(View.GONE);
		
		exchangeHistory.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Stamps the refresh header's "last updated" label with the current time, shown as
				// an abbreviated date and time.
				String str = DateUtils.formatDateTime(ExchangeHistoryActivity.this, System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME|
						DateUtils.FORMAT_SHOW_DATE|
						DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(str);
				// The page index comes from the adapter, so each pull continues after the last
				// loaded page instead of reloading from the start.
				int pageIndex = historyAdapter.getNextPageIndex();
				requestData(pageIndex);
			}
		});
		
	}
	
	private void requestData(final int pageIndex){
		// The network call runs off the main thread; its result goes back through historyHandler
		// because views may only be touched on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!isRequesting) {
					PersonalInfoModel person = PersonalInfoModel.sPerson;
					// Requests 20 records per page for the current user; PersonalInfoModel.sPerson
					// must already be set, or getId() throws here.
					reqResult = HttpClientUtils
							.sendPostRequest(
									"http://app.adserver.example/app/exchange_userExchanges.do",
									new HttpClientUtils.MyHttpParams()
											.add("uid", person.getId())
											.add("pageNo",
													String.valueOf(pageIndex))
											.add("pageSize",
													String.valueOf(20)));
					sendHandlerMessage(historyHandler, reqResult);
				}
			}
		}).start();
	}
	
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exchange_history);  
        initView();
		exchangeHistory.setRefreshing();
		// The served PullToRefresh 2.1.1 shows the spinner on setRefreshing but calls no listener.
		requestData(historyAdapter.getNextPageIndex());
    }
    
    Handler historyHandler = new BaseHandler<ExchangeHistoryActivity>(this) {
		@Override
		public void handleMessage(Message msg) {
			// The body arrives in the message bundle under "reqResult"; a blank value is treated
			// as a failed request.
			reqResult = msg.getData().getString("reqResult");
			if (Utils.isBlankString(reqResult)) {
				DialogFactory.showToast(ExchangeHistoryActivity.this,
						"很遗憾，加载失败...", Toast.LENGTH_LONG).show();
			} else {
				parseHistoryResponse();
			}
			// The spinner is stopped and the flag reset whatever the outcome, so the next pull can
			// send a new request.
			exchangeHistory.onRefreshComplete();
			isRequesting = false;
		}

	};
	
    protected void parseHistoryResponse() {
		super.parseResponse();
		// A non-blank resultCode, as left by the inherited parseResponse, takes the no-data
		// branch. On the first load the adapter is empty, so the list is swapped for the tip text;
		// on a later page a no_more_data toast shows and the list stays.
		if (Utils.isNotBlankString(resultCode)) {
			if (historyAdapter != null && historyAdapter.getCount() <= 0) {
				tipTv.setText("尚无兑换记录");
				tipTv.setVisibility(View.VISIBLE);
				exchangeHistory.setVisibility(View.GONE);
			} else {
				DialogFactory.showToast(
						ExchangeHistoryActivity.this,
						getResources().getString(R.string.no_more_data),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			try {
				// Otherwise the body is parsed as JSON into records. An empty page adds nothing,
				// and a parse error is only logged, which leaves the list unchanged.
				historyList = ExchangeHistoryModel
						.getModelListByJson(new JSONObject(reqResult));
				if (historyList.size() > 0) {
					historyAdapter.addPageItems(historyList);
				}
			} catch (JSONException e) {
				Log.e("CrazyAD", "转账历史数据解析失败");
				e.printStackTrace();
			}
		}
		exchangeHistory.onRefreshComplete();
		isRequesting = false;
	}

}
