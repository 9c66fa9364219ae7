/*
 * Shows the signed-in user's orders as a list that loads in pages. Pulling down, pulling up and
 * activity start each run requestData, which posts a background HTTP request for one page of 20.
 * The reply comes back through historyHandler, and parseHistoryResponse appends the parsed orders
 * to MyPrivateOrdersAdapter or shows an empty or no-more-data message. A shared isRequesting flag
 * allows only one request at a time: the worker thread sets it, and the main thread clears it once
 * the reply is handled. Tapping an order opens its detail screen, and the status that screen
 * returns is written back into the adapter.
 */
package com.sollavo.crazyad.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavo.crazyad.BaseHandler;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.adapter.MyPrivateOrdersAdapter;
import com.sollavo.crazyad.model.MyPrivateOdersModel;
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

public class MyPrivateOrdersActivity extends BaseActivity {
	private PullToRefreshListView orderList;
	private TextView tipTv;
	private MyPrivateOrdersAdapter myPrivateOrdersAdapter;
	/**
	 * Holds only the most recently parsed page; the adapter keeps the growing list.
	 */
	private List<MyPrivateOdersModel> modelList = null;

	private HeaderBar mHeaderBar;
	private boolean isRequesting = false; // 是否正在请求网络数据

	/**
	 * Only the header's left button is handled; it closes the screen with a slide-right
	 * transition.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_btn:
				finish();
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_right_out);
			}
		}
	};

	private void initView() {
		orderList = (PullToRefreshListView) findViewById(R.id.my_private_order_list);
		tipTv = (TextView) findViewById(R.id.tips);

		mHeaderBar = (HeaderBar) findViewById(R.id.header_bar);
		mHeaderBar.setLeftButtonOnClickedListener(listener, -1);

		// 显示历史记录
		myPrivateOrdersAdapter = new MyPrivateOrdersAdapter(this, null);
		// The adapter starts with no data and grows page by page through addPageItems.
		orderList.setAdapter(myPrivateOrdersAdapter);
		orderList.setVisibility(View.VISIBLE);
		tipTv.setVisibility(View.GONE);

		orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(MyPrivateOrdersActivity.this,
						PrivateOrderDetailActivity.class);
				// The pull-to-refresh list counts its loading header as row 0, so position 1 maps
				// to adapter item 0; the same index is returned by the detail screen in
				// onActivityResult.
				intent.putExtra("index", position - 1);
				intent.putExtra("private_model",
						(MyPrivateOdersModel) (myPrivateOrdersAdapter
								.getItem(position - 1)));
				startActivityForResult(intent, 1);
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);
			}
		});

		// BOTH enables pull-down to reload from scratch and pull-up to append the next page.
		orderList.setMode(PullToRefreshBase.Mode.BOTH);
		orderList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						updateLastUpdatedLabel(refreshView);
						// The adapter is emptied before it is asked for the next page index, so
						// the request is for the page that follows an empty list rather than the
						// one after the current data.
						myPrivateOrdersAdapter.cleanData();
						requestData(myPrivateOrdersAdapter.getNextPageIndex());
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						updateLastUpdatedLabel(refreshView);
						// Pull-up keeps the existing items, and the new page is appended after
						// them.
						requestData(myPrivateOrdersAdapter.getNextPageIndex());
					}
				});
	}

	private void requestData(final int index) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The check runs on the worker thread, so a pull made while a request is
				// outstanding sends nothing; the flag is cleared only after the handler has
				// processed the reply.
				if (!isRequesting) {
					isRequesting = true;
					String url = "http://app.orders.example/app/express_findOrderList.do";
					// The request sends the current user's id, the page number and a fixed page
					// size of 20.
					reqResult = HttpClientUtils
							.sendPostRequest(
									url,
									new HttpClientUtils.MyHttpParams()
											.add("userId",
													PersonalInfoModel.sPerson
															.getId())
											.add("pageNo", String.valueOf(index))
											.add("pageSize",
													String.valueOf(20)));
					// The result is handed to historyHandler so that all view updates happen on
					// the handler's thread instead of this worker.
					sendHandlerMessage(historyHandler, reqResult);
				}
			}
		}).start();
	}

	Handler historyHandler = new BaseHandler<MyPrivateOrdersActivity>(this) {

		@Override
		public void handleMessage(Message msg) {
			reqResult = msg.getData().getString("reqResult");
			// A blank result is treated as a failed request, and the list is left unchanged.
			if (Utils.isBlankString(reqResult)) {
				DialogFactory.showToast(MyPrivateOrdersActivity.this, "很遗憾，加载失败...", Toast.LENGTH_LONG).show();
			} else {
				parseHistoryResponse();
			}
			// Both branches stop the refresh spinner and release the request guard, so the next
			// pull can send again.
			orderList.onRefreshComplete();
			isRequesting = false;
		}
	};

	// 更新刷新时间
	private void updateLastUpdatedLabel(PullToRefreshBase<ListView> refreshView) {
		String label = DateUtils.formatDateTime(this,
				System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
		// Update the LastUpdatedLabel
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 1 matches startActivityForResult above; result code 1 is what the detail
		// screen must return for a change to be applied.
		if (requestCode == 1
				&& resultCode == 1) {
			int index = intent.getIntExtra("index", -1);
			int status = intent.getIntExtra("status", -1);
			// Both extras default to -1, so a missing index or status skips the update; for
			// example, index 3 with status 2 becomes updateOrderStatus(3, 2).
			if (index >= 0 && status >= 0) {
				myPrivateOrdersAdapter.updateOrderStatus(index, status);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_private_orders);
		initView();
		orderList.setRefreshing();
		// The served PullToRefresh 2.1.1 shows the spinner on setRefreshing but calls no listener.
		requestData(myPrivateOrdersAdapter.getNextPageIndex());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Unread counts are refreshed each time the screen returns to the foreground, including
		// after the detail screen closes.
		myPrivateOrdersAdapter.refreshUnreadMessageNum();
		super.onResume();
	}

	protected void parseHistoryResponse() {
		super.parseResponse();
		// A non-blank resultCode after the base parse means no page data; an already empty adapter
		// shows the no-orders tip in place of the list, otherwise a no-more-data toast is shown.
		if (Utils.isNotBlankString(resultCode)) {
			// 空数据集或者最后一页没有获取新数据
			if(myPrivateOrdersAdapter!=null&&myPrivateOrdersAdapter.getCount()<=0){
				tipTv.setText("您还没有订单");
				tipTv.setVisibility(View.VISIBLE);
				orderList.setVisibility(View.GONE);
			}else
			DialogFactory.showToast(this,
					getResources().getString(R.string.no_more_data),
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				JSONObject jsonObj = new JSONObject(reqResult);
				// An empty or null page counts as the end of the data, not as an error.
				modelList = MyPrivateOdersModel.getModelListByJson(jsonObj);
				if (modelList != null && modelList.size() > 0) {
					myPrivateOrdersAdapter.addPageItems(modelList);
				} else {
					DialogFactory.showToast(this,
							getResources().getString(R.string.no_more_data),
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				// Parse failures are only logged; the spinner and guard are still reset below.
				Log.e("CrazyAD", "数据解析失败");
				e.printStackTrace();
			}
		}
		orderList.onRefreshComplete();
		isRequesting = false;
	}
}
