/*
 * Shows one courier's profile, photo, prices, rating and comment list, and lets the user book that
 * courier. The courier either arrives as a Parcelable extra and is shown at once, or only its id
 * arrives and the details are fetched on a background thread, with detailHandler showing them or a
 * tap-to-retry tip. Booking passes through the login check, then posts the user's id, name, code
 * and, when push info exists, address and coordinates. handler closes the wait dialog, and
 * parseReserveResponse closes the screen on success. The image fetcher is paused, flushed and
 * closed in step with the activity lifecycle.
 */
package com.sollavo.crazyad.activity;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.sollavo.crazyad.BaseHandler;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.cache.ImageFetcher;
import com.sollavo.crazyad.cache.ImageWorker;
import com.sollavo.crazyad.model.BaiduPushInfo;
import com.sollavo.crazyad.model.CourierModel;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.Utils;
import com.sollavo.crazyad.widget.CourierCommentListView;
import com.sollavo.crazyad.widget.HeaderBar;
import com.sollavo.crazyad.widget.ScoreStar;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class CourierDetailActivity extends BaseActivity {
	private CourierModel courierModel;
	private String courierId;
	private ProgressDialog progressDialog;

	private RelativeLayout mContent;
	private HeaderBar mHeaderBar;
	private Resources mRes;
	private ProgressBar detailProgressBar;
	private CourierCommentListView mCourierCommentListView;
	private TextView loadFailTips;
	private ImageFetcher mImageFetcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fetcher is set up before any view can request an image, with the loading placeholder
		// and a default width equal to the screen width.
		initImageFetcher();
		
		courierModel = getIntent().getParcelableExtra("model");
		courierId = getIntent().getStringExtra("courier_id");
		
		mRes = getResources();
		setContentView(R.layout.courier_detail);

		initView();
		// A passed-in model wins; courier_id is used only when no model was supplied.
		if (courierModel != null) {
			initData();
		} else {
			requestCourierData();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
	}

	@Override
	public void onPause() {
		super.onPause();
		// On pause, pending image tasks are told to exit early and the cache is flushed; onResume
		// clears the exit flag again, and onDestroy closes the cache.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mImageFetcher.setExitTasksEarly(false);
	}
	
	private void initImageFetcher() {
		mImageFetcher = ImageFetcher.getInstance();
		mImageFetcher.setLoadingImage(R.drawable.default_ad_pic);
		mImageFetcher.setDefaultImageSize(Utils.getScreenWidth(this), -1);
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.reserve_button:
				reserve();
				break;
			case R.id.left_btn:
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				break;
			}
		}
	};

	private void initView() {
		mHeaderBar = (HeaderBar) findViewById(R.id.header_bar);
		mHeaderBar.setLeftButtonOnClickedListener(listener, -1);
		mContent = (RelativeLayout) findViewById(R.id.content);
		detailProgressBar = (ProgressBar) findViewById(R.id.progress);
		mCourierCommentListView = (CourierCommentListView) findViewById(R.id.courier_list);
		// The pull labels ask the user to pull up to load more comments.
		ILoadingLayout loadingLayout =mCourierCommentListView.getLoadingLayoutProxy();
		loadingLayout.setPullLabel("上滑加载更多评论");
		loadingLayout.setReleaseLabel("放开加载");
		findViewById(R.id.reserve_button).setOnClickListener(listener);
		loadFailTips = (TextView) findViewById(R.id.loading_fail);
		// Tapping the failure tip retries the detail request.
		loadFailTips.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestCourierData();
			}
		});
	}
	
	private void initData() {
		ImageView pic = (ImageView) findViewById(R.id.pic);
		// The photo goes through resizer, so its view gets the fixed width and a height that
		// matches the bitmap.
		mImageFetcher.loadImage(courierModel.getPhotoUrl(), pic, null, null, resizer);
		((TextView)findViewById(R.id.tv_name)).setText(courierModel.getName());
		((TextView)findViewById(R.id.tv_company)).setText(courierModel.getCompany());
		((TextView)findViewById(R.id.tv_city)).setText(courierModel.getCity());
		((TextView)findViewById(R.id.tv_price)).setText(mRes.getString(R.string.courier_price_in_detail, 
				courierModel.getBasePrice()));
		((TextView)findViewById(R.id.tv_refill)).setText(mRes.getString(R.string.courier_refill,
				courierModel.getExtendPrice()));
		((TextView)findViewById(R.id.tv_order_counts)).setText(mRes.getString(R.string.courier_order_counts,
				courierModel.getOrderNum()));
		((ScoreStar)findViewById(R.id.star)).setScore(courierModel.getGrade());
		((TextView)findViewById(R.id.intro)).setText(courierModel.getIntro());
		// The comment list is initialised with the courier id as a string. The content is shown
		// and the spinner and tip hidden only after all fields are filled.
		mCourierCommentListView.init(this, String.valueOf(courierModel.getId()));
		mContent.setVisibility(View.VISIBLE);
		detailProgressBar.setVisibility(View.GONE);
		loadFailTips.setVisibility(View.GONE);
	}
	
	// Fixes the photo width at 100dp and keeps the bitmap's aspect ratio
	private ImageWorker.ResizeImageView resizer = new ImageWorker.ResizeImageView() {
		@Override
		public Bitmap resizeImageView(ImageView imageView, Bitmap bitmap) {
			ViewGroup.LayoutParams lp = imageView.getLayoutParams();
			lp.width = Utils.dipToPixel(100);
			// The height keeps the aspect ratio: if 100dp comes to 200 pixels and the bitmap is
			// 400 wide and 300 high, the height is 200 * 0.75 = 150. The float cast keeps the
			// ratio from being truncated to 0 by integer division.
			lp.height = (int) (lp.width * ((float)bitmap.getHeight()/bitmap.getWidth()));
			imageView.setLayoutParams(lp);
			return bitmap;
		}
	};
	
	private void reserve() {
		// The booking request is sent here only when loginIfNeed returns false.
		if (!LoginActivity.loginIfNeed(this, this)) {
			requestReserve();
		}
	}

	protected void requestReserve() {
		progressDialog = DialogFactory.showWaitDialog(this, "处理中，请稍候...");
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				PersonalInfoModel sPerson = PersonalInfoModel.sPerson;
				BaiduPushInfo pushInfo = BaiduPushInfo.getInstance();
				// receivePhone is taken from the profile's code, not from its phone field.
				HttpClientUtils.MyHttpParams httpParams = new HttpClientUtils.MyHttpParams()
					.add("expressId", String.valueOf(courierModel.getId()))
					.add("expressName", courierModel.getName())
					.add("userId", sPerson.getId())
					.add("userName", sPerson.getCodeName())
					.add("receivePhone", sPerson.getCode());
				// Push info is optional: without it no address or coordinates are sent, and the
				// coordinates are added only when a location is known.
				if (pushInfo != null) {
					httpParams.add("receiveAddr", pushInfo.getMyAddress());
					LatLng latLng = pushInfo.getMyLatLng();
					if (latLng != null) {
						httpParams.add("userLon", String.valueOf(latLng.longitude))
							.add("userLat", String.valueOf(latLng.latitude));
					}
				} 
				reqResult = HttpClientUtils.sendPostRequest("http://app.service.example/app/express_bookExpByUser.do",
					httpParams);
				// The result is wrapped by hand under the same reqResult key that handler reads.
				message = new Message();
				bundle = new Bundle();
				bundle.putString("reqResult", reqResult);
				message.setData(bundle);
				handler.sendMessage(message);
			}
		}).start();
	}

	Handler handler = new BaseHandler<CourierDetailActivity>(this) {
		@Override
		public void handleMessage(Message msg) {
			// The dialog is closed before the result is checked, so it goes away on both failure
			// and success.
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog.dismiss();
			}
			reqResult = msg.getData().getString("reqResult");
			if (Utils.isBlankString(reqResult)) {
				DialogFactory.showToast(CourierDetailActivity.this, "网络异常，请重试",
						Toast.LENGTH_LONG).show();
			} else {
				parseReserveResponse();
			}
		}
	};

	private void parseReserveResponse() {
		super.parseResponse();
		// A blank resultCode means the booking was accepted and the screen closes; otherwise
		// resultMsg is shown and the user stays here.
		if (Utils.isBlankString(resultCode)) {
			DialogFactory.showToast(CourierDetailActivity.this, "已发送预约订单",
					Toast.LENGTH_SHORT).show();
			finish();
			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);
		} else {
			DialogFactory.showToast(CourierDetailActivity.this, resultMsg,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	Handler detailHandler = new BaseHandler<CourierDetailActivity>(this) {
		@Override
		public void handleMessage(Message msg) {
			reqResult = msg.getData().getString("reqResult");
			if (Utils.isBlankString(reqResult)) {
				loadFailTips.setVisibility(View.VISIBLE);
			} else {
				parseDetailResponse();
			}
			// The spinner is hidden whichever branch ran.
			detailProgressBar.setVisibility(View.GONE);
		}
	};
	
	private void requestCourierData() {
		// The content is hidden and the tip cleared before the fetch, so a retry starts from a
		// blank screen.
		mContent.setVisibility(View.INVISIBLE);
		loadFailTips.setVisibility(View.GONE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				params = new ArrayList<>();
				// The request carries only the courier id from the intent.
				params.add(new BasicNameValuePair("expressId", 
						courierId));
				reqResult = HttpClientUtils.sendPostRequest("http://app.service.example/app/express_detail_exp.do", params);
				sendHandlerMessage(detailHandler, reqResult);
			}
		}).start();
	}

	private void parseDetailResponse() {
		super.parseResponse();
		if (Utils.isBlankString(resultCode)) {
			try {
				// The whole reply is parsed again as the courier. A null model changes nothing,
				// leaving the content hidden with no tip, while a JSON error shows the retry tip.
				courierModel = CourierModel.getModelFromJson(reqResult);
				if (courierModel != null) {
					initData();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				loadFailTips.setVisibility(View.VISIBLE);
			}
		} else {
			// A server error code also shows the retry tip rather than a message.
			loadFailTips.setVisibility(View.VISIBLE);
		}
	}
	
}
