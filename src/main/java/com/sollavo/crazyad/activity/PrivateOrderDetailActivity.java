/*
 * Every server call runs on a plain thread and posts its body back to one of two UI-thread
 * handlers: orderHandler for the first load and statusHandler for status changes. Both handlers
 * run parseResponse, and a blank resultCode means success. showOrder redraws the whole page from
 * mModel and is called again after every change, so mModel is the one source of truth for what is
 * shown.
 */
package com.sollavo.crazyad.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavo.crazyad.BaseHandler;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.Util;
import com.sollavo.crazyad.im.ChatActivity;
import com.sollavo.crazyad.lbs.RealtimeLocationInMapActivity;
import com.sollavo.crazyad.model.MyPrivateOdersModel;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.Utils;
import com.sollavo.crazyad.widget.CommentCourierDialog;
import com.sollavo.crazyad.widget.HeaderBar;
import com.sollavo.crazyad.widget.ScoreStar;

import org.json.JSONException;

/**
 * One of my orders: number, courier, status and contents; chat with the courier and follow the
 * courier on the map; finish an accepted order (status 1 to 2), then rate the courier (2 to 3).
 * Started with "index" and "private_model" from my orders, where each status change goes back
 * through setResult(1, {"index", "status"}), or with "order_id" alone from the order-accepted
 * notice, which loads the order first.
 */
public class PrivateOrderDetailActivity extends BaseActivity {
	/**
	 * Each action name is appended to this base URL.
	 */
	private static final String SERVER = "http://app.orders.example/app/";
	private MyPrivateOdersModel mModel;
	/**
	 * -1 when the screen was opened from the notice, and that -1 is then passed back in the
	 * result.
	 */
	private int mIndex;
	private ScoreStar mStar;
	private ProgressDialog progressDialog;

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_btn:
				onBackPressed();
				break;
			case R.id.contact:
				Intent intent = new Intent(PrivateOrderDetailActivity.this, ChatActivity.class);
				// The chat gets the whole order model.
				intent.putExtra("model", mModel);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				break;
			case R.id.map_btn:
				RealtimeLocationInMapActivity.show(PrivateOrderDetailActivity.this,
						String.valueOf(mModel.getExpressId()), mModel.getExpressName());
				break;
			case R.id.confirm:
				// Finishing moves the order to status 2 and takes only the order and user ids.
				changeStatus("express_finishOrder.do", new HttpClientUtils.MyHttpParams(), 2);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.private_order_detail);
		((HeaderBar) findViewById(R.id.header_bar)).setLeftButtonOnClickedListener(listener, -1);
		findViewById(R.id.contact).setOnClickListener(listener);
		findViewById(R.id.map_btn).setOnClickListener(listener);
		findViewById(R.id.confirm).setOnClickListener(listener);
		mStar = (ScoreStar) findViewById(R.id.star);
		mStar.setOnScoreChangedListener(new ScoreStar.OnScoreChangedListener() {
			@Override
			public void onScoreChanged(int newScore) {
				// Choosing stars only opens the dialog; the star is set and the rating sent only
				// when the dialog confirms, which moves the order to status 3.
				new CommentCourierDialog(PrivateOrderDetailActivity.this, newScore,
						new CommentCourierDialog.OnCommentListener() {
							@Override
							public void onComment(int score, String comment) {
								mStar.setScore(score);
								changeStatus("express_commentExp.do", new HttpClientUtils.MyHttpParams()
										.add("grade", String.valueOf(score)).add("comment", comment), 3);
							}
						});
			}
		});

		mIndex = getIntent().getIntExtra("index", -1);
		mModel = getIntent().getParcelableExtra("private_model");
		if (mModel != null) {
			showOrder();
		} else {
			final String orderId = getIntent().getStringExtra("order_id");
			// Loads over the network on a worker thread; sendHandlerMessage posts the body, which
			// orderHandler reads back from the message data under "reqResult".
			new Thread(new Runnable() {
				@Override
				public void run() {
					sendHandlerMessage(orderHandler, HttpClientUtils.sendPostRequest(SERVER + "express_findOrderById.do",
							new HttpClientUtils.MyHttpParams().add("orderId", orderId)
									.add("userId", PersonalInfoModel.sPerson.getId())));
				}
			}).start();
		}
	}

	Handler orderHandler = new BaseHandler<PrivateOrderDetailActivity>(this) {
		@Override
		public void handleMessage(Message msg) {
			// parseResponse takes no arguments, so the body is first stored in the inherited
			// reqResult field.
			reqResult = msg.getData().getString("reqResult");
			// A blank body means the request itself failed.
			if (Utils.isBlankString(reqResult)) {
				DialogFactory.showToast(PrivateOrderDetailActivity.this, "很遗憾，加载失败...", Toast.LENGTH_LONG).show();
				return;
			}
			parseResponse();
			// A non-blank resultCode is a server-side error, and its resultMsg is shown to the
			// user.
			if (Utils.isNotBlankString(resultCode)) {
				DialogFactory.showToast(PrivateOrderDetailActivity.this, resultMsg, Toast.LENGTH_LONG).show();
				return;
			}
			try {
				mModel = MyPrivateOdersModel.getModelFromJson(reqResult);
				showOrder();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/** Posts the status change of the order; msg.what is the status it moves to. */
	private void changeStatus(final String action, final HttpClientUtils.MyHttpParams params, final int status) {
		progressDialog = DialogFactory.showWaitDialog(this,
				status == 3 ? getString(R.string.commenting) : "处理中，请稍候...");
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The ids are added on the worker thread to the caller's params, so each call
				// needs a fresh params object.
				params.add("orderId", String.valueOf(mModel.getId())).add("userId", PersonalInfoModel.sPerson.getId());
				sendHanderMessage(statusHandler, HttpClientUtils.sendPostRequest(SERVER + action, params), status);
			}
		}).start();
	}

	Handler statusHandler = new BaseHandler<PrivateOrderDetailActivity>(this) {
		@Override
		public void handleMessage(Message msg) {
			// Dismissed first, on every outcome.
			progressDialog.dismiss();
			reqResult = msg.getData().getString("reqResult");
			if (Utils.isBlankString(reqResult)) {
				DialogFactory.showToast(PrivateOrderDetailActivity.this,
						msg.what == 3 ? getString(R.string.comment_fail) : "网络异常，请重试", Toast.LENGTH_LONG).show();
				return;
			}
			parseResponse();
			if (Utils.isBlankString(resultCode)) {
				// The new status is set locally only on success, and the page and the result for
				// row mIndex follow it.
				mModel.setStatus(msg.what);
				showOrder();
				setResult(1, new Intent().putExtra("index", mIndex).putExtra("status", msg.what));
			}
			DialogFactory.showToast(PrivateOrderDetailActivity.this,
					Utils.isBlankString(resultCode) && msg.what == 3 ? getString(R.string.comment_success) : resultMsg,
					Toast.LENGTH_SHORT).show();
		}
	};

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	private void setVisible(int id, boolean visible) {
		findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void showOrder() {
		int status = mModel.getStatus();
		// An expressId of 0 means no courier yet, so the name, chat and map buttons are hidden.
		boolean hasCourier = mModel.getExpressId() != 0;
		setText(R.id.order_id, getString(R.string.private_service_express_order_id, String.valueOf(mModel.getId())));
		// Status 0 text depends on the order type (0 versus any other value), 1 is unpaid, and
		// every other value, 2, 3 or unknown, shows as completed.
		switch (status) {
		case 0:
			setText(R.id.status, mModel.getType() == 0 ? "等待快递哥确认" : "等待抢单");
			break;
		case 1:
			setText(R.id.status, "待支付");
			break;
		default:
			setText(R.id.status, "已完成");
			break;
		}
		setText(R.id.name, getString(R.string.private_service_express_name, mModel.getExpressName()));
		setText(R.id.phone, getString(R.string.private_service_user_phone, mModel.getReceivePhone()));
		setText(R.id.address, getString(R.string.private_service_user_address, mModel.getReceiveAddr()));
		setText(R.id.content, getString(R.string.private_service_express_content, mModel.getContent()));
		setText(R.id.date, getString(R.string.private_service_user_date,
				Util.getDateString(mModel.getCreateTime(), "yyyy年M月d日 HH:mm")));
		setVisible(R.id.name, hasCourier);
		setVisible(R.id.contact, hasCourier);
		setVisible(R.id.map_btn, hasCourier);
		// The finish button is shown only at status 1; the star appears only at 2, so an order can
		// be rated once, and at 3 the already-rated text is shown.
		setVisible(R.id.confirm, status == 1);
		setVisible(R.id.comment_layout, status >= 2);
		setVisible(R.id.star, status == 2);
		setText(R.id.comment, status == 2 ? "为快递哥打分" : getString(R.string.already_comment));
		// Shown only after the first render, so the layout stays hidden while an order is loading
		// by id.
		findViewById(R.id.detail_layout).setVisibility(View.VISIBLE);
	}
}
