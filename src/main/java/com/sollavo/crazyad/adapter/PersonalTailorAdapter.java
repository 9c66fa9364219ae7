/*
 * Shows personal-tailor requests as rows with an image, contact, content, price, effective date
 * and praise count. Each row supports two actions, praise and share, and both are gated by
 * LoginActivity.loginIfNeed. A praise is posted on a background thread and the reply is handed
 * back through mHandler. On success the id is recorded locally through DBAdapter, so later taps on
 * the same item are refused without a request. Sharing builds text from truncated fields plus a
 * half-scale snapshot of the row's picture and passes it to the Baidu social chooser.
 */
package com.sollavo.crazyad.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.cloudsdk.BaiduException;
import com.baidu.cloudsdk.IBaiduListener;
import com.baidu.cloudsdk.social.share.ShareContent;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.Util;
import com.sollavo.crazyad.activity.LoginActivity;
import com.sollavo.crazyad.cache.ImageFetcher;
import com.sollavo.crazyad.cache.ImageWorker;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.model.PersonalTailorModel;
import com.sollavo.crazyad.utils.BaiduSocialUtil;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.Utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalTailorAdapter extends MyAdapter<PersonalTailorModel> {

	private Resources mRes;
	/**
	 * Opened in the constructor. alreadyComment reads praised ids from it and parseCommentResponse
	 * adds them.
	 */
	private DBAdapter mDBAdapter;
	/**
	 * Replaced by each praise request and dismissed by the handler once a reply arrives.
	 */
	private ProgressDialog progressDialog;
	protected ImageFetcher mImageFetcher;

	public PersonalTailorAdapter(Activity activity,
			List<PersonalTailorModel> dataList, ImageFetcher imageFetcher) {
		super(activity, activity, dataList);
		mImageFetcher = imageFetcher;
		mRes = mContext.getResources();
		mDBAdapter = new DBAdapter(activity);
		mDBAdapter.open();
	}

	/**
	 * True when the local store has a row for ptId. A SQLException or a null cursor counts as not
	 * yet praised, so the tap goes on to the server. The cursor is closed after counting.
	 */
	private boolean alreadyComment(String ptId) {
		Cursor cursor = null;
		try {
			cursor = mDBAdapter.get(ptId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (cursor != null) {
			boolean ret = cursor.getCount() == 0 ? false : true;
			cursor.close();
			return ret;
		}
		return false;
	}

	private ImageWorker.ResizeImageView resizer = new ImageWorker.ResizeImageView() {

		@Override
		public Bitmap resizeImageView(ImageView iv, Bitmap bitmap) {
			ViewGroup.LayoutParams lp = iv.getLayoutParams();
			lp.width = Utils.getScreenWidth(mContext) - Utils.dipToPixel(5);
			float ratio = (float) bitmap.getHeight() / bitmap.getWidth();
			lp.height = (int) (lp.width * ratio);
			iv.setLayoutParams(lp);
			return bitmap;
		}

	};

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// If login is needed, loginIfNeed returns true and the click is dropped.
			int id = v.getId();
			// 判断登录
			if (LoginActivity.loginIfNeed(mActivity, mActivity))
				return;

			switch (id) {
			// The thumb icon and the count behave the same way. Both carry the model as their
			// plain tag.
			case R.id.good:
			case R.id.good_num: {
				PersonalTailorModel model = (PersonalTailorModel) v.getTag();
				if (alreadyComment(model.getId())) {
					Toast.makeText(
							mActivity,
							mActivity.getResources().getString(
									R.string.already_comment),
							Toast.LENGTH_SHORT).show();
				} else {
					comment(model.getId());
				}
				break;
			}
			case R.id.share: {
				// The share button holds two keyed tags set in getView: the model under
				// R.id.contact and the picture view under R.id.pic.
				PersonalTailorModel model = (PersonalTailorModel) v
						.getTag(R.id.contact);
				// Any exception while building or showing the chooser is only printed, so the user
				// sees no message.
				try {
					BaiduSocialUtil.showChooser(
							mActivity,
							mActivity.getWindow().getDecorView(),
							genShareContent(model,
									(View) v.getTag(R.id.pic)),
							mShareContentListener);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Content, price and contact each go on their own line, cut to 63, 33 and 26 characters. The
	 * title is "私人定制" and the link is the model's page URL. The image is the picture view rendered
	 * at half scale.
	 */
	private ShareContent genShareContent(PersonalTailorModel model, View viewPic) {
		StringBuilder sb = new StringBuilder();
		sb.append(getValidString(model.getContent(), 63)).append("\n")
				.append("我愿意付：")
				.append(getValidString(model.getPrice(), 33)).append("\n")
				.append("联系方式：")
				.append(getValidString(model.getContact(), 26)).append("\n");
		ShareContent content = new ShareContent("私人定制", sb.toString(), model
				.getPageUrl());
		content.setImageData(Utils.getViewBitmap(viewPic, 0.5f));
		return content;
	}

	/**
	 * Longer strings keep maxLength-1 characters plus "...". For example, a 70-character text with
	 * a limit of 63 becomes 62 + 3 = 65 characters. A null string throws NullPointerException.
	 */
	private String getValidString(String originStr, int maxLength) {
		String newStr = originStr;
		if (originStr.length() > maxLength) {
			newStr = originStr.substring(0, maxLength - 1) + "...";
		}
		return newStr;
	}

	// =========================================================================
	// 网络访问
	// =========================================================================
	protected void comment(final String ptId) {
		// Shown on the calling thread before the worker starts, and closed in mHandler or
		// parseCommentResponse.
		progressDialog = DialogFactory.showWaitDialog(mActivity, mContext
				.getResources().getString(R.string.commenting));
		progressDialog.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Sends ptId together with the logged-in user's id and code from the static
				// sPerson. onClick's login check runs before this.
				PersonalInfoModel sPerson = PersonalInfoModel.sPerson;
				HttpClientUtils.MyHttpParams params = new HttpClientUtils.MyHttpParams().add("ptId", ptId)
						.add("uid", sPerson.getId())
						.add("code", sPerson.getCode());
				String url = "http://app.example/app/APPpraisePersonalTailor.do";
				// A blocking request, run off the main thread. The result and ptId are copied into
				// the Message so the handler gets the values that belong to this request.
				reqResult = HttpClientUtils.sendPostRequest(url, params);

				Message msg = Message.obtain();
				Bundle b = new Bundle();
				b.putString("reqResult", reqResult);
				b.putString("ptId", ptId);
				msg.setData(b);
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Created without a Looper argument, so it binds to the thread that builds the adapter. That
	 * lets it touch the dialog and show toasts.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			reqResult = msg.getData().getString("reqResult");
			String ptId = msg.getData().getString("ptId");
			// A blank response is treated as a failed request: the dialog is dismissed and
			// comment_fail is shown. Otherwise the response is parsed.
			if (Utils.isBlankString(reqResult)) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Toast.makeText(
						mContext,
						mContext.getResources().getString(R.string.comment_fail),
						Toast.LENGTH_SHORT).show();
			} else {
				parseCommentResponse(ptId);
			}
		}

	};

	/**
	 * After super.parseResponse(), an empty resultCode means success: a toast is shown and the id
	 * is inserted, so alreadyComment returns true next time. Any other code shows resultMsg. The
	 * praise count shown in the row is not changed here.
	 */
	private void parseCommentResponse(String ptId) {
		super.parseResponse();
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog.dismiss();
		}
		if (Utils.isBlankString(resultCode)) {
			Toast.makeText(
					mActivity,
					mActivity.getResources()
							.getString(R.string.comment_success), Toast.LENGTH_LONG).show();
			mDBAdapter.insert(ptId);
		} else {
			Toast.makeText(mActivity, resultMsg, Toast.LENGTH_SHORT).show();
		}
	}

	// =========================================================================
	// 分享
	// =========================================================================
	IBaiduListener mShareContentListener = new IBaiduListener() {

		@Override
		public void onCancel() {
		}

		// All three onComplete variants report success. onCancel shows nothing, and errors are
		// printed and reported as a failure.
		@Override
		public void onComplete() {
			shareSuccess();
		}

		@Override
		public void onComplete(JSONObject object) {
			shareSuccess();
		}

		@Override
		public void onComplete(JSONArray array) {
			shareSuccess();
		}

		@Override
		public void onError(BaiduException e) {
			e.printStackTrace();
			shareFailed();
		}
	};

	private void shareFailed() {
		Toast.makeText(mActivity, "分享失败！", Toast.LENGTH_LONG).show();
	}

	private void shareSuccess() {
		Toast.makeText(mActivity, "分享成功！", Toast.LENGTH_LONG).show();
	}

	// =========================================================================
	// 标准Adapter方法
	// =========================================================================
	@Override
	public int getCount() {
		return this.mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PersonalTailorView eView = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.personal_tailor_item, null);
			eView = new PersonalTailorView();

			eView.mPic = (ImageView) convertView.findViewById(R.id.pic);
			eView.mContact = (TextView) convertView.findViewById(R.id.contact);
			eView.mDetails = (TextView) convertView.findViewById(R.id.details);
			eView.mPrice = (TextView) convertView.findViewById(R.id.price);
			eView.mEffectiveTime = (TextView) convertView
					.findViewById(R.id.effective_time);
			eView.mGood = (ImageView) convertView.findViewById(R.id.good);
			eView.mShare = (ImageView) convertView.findViewById(R.id.share);
			eView.mGoodNum = (TextView) convertView.findViewById(R.id.good_num);

			eView.mGood.setOnClickListener(onClickListener);
			eView.mShare.setOnClickListener(onClickListener);
			eView.mGoodNum.setOnClickListener(onClickListener);
			convertView.setTag(eView);
		} else {
			eView = (PersonalTailorView) convertView.getTag();
		}
		PersonalTailorModel model = this.mDataList
				.get(position);
		// A null entry leaves a recycled row showing its old content.
		if (model != null) {
			mImageFetcher.loadImage(Util
					.getFullPathUrl(model.getPicUrl()), eView.mPic, null, null,
					resizer);
			eView.mContact.setText(mRes.getString(
					R.string.personal_tailor_contact, model.getContact()));
			eView.mDetails.setText(mRes.getString(
					R.string.personal_tailor_content, model.getContent()));
			eView.mEffectiveTime.setText(mRes.getString(
					R.string.personal_tailor_effctive_time,
					Util.getDateString(model.getEffectTime(), "yyyy-MM-dd")));
			eView.mPrice.setText(mRes.getString(
					R.string.personal_tailor_price, model.getPrice()));
			// The count is shown in parentheses, so 12 gives "(12)".
			eView.mGoodNum.setText("(" + model.getPraiseNum() + ")");
			// Tags are rewritten on every bind, so clicks on a recycled row refer to this
			// position's model and picture.
			eView.mGoodNum.setTag(model);
			eView.mShare.setTag(R.id.contact, model);
			eView.mShare.setTag(R.id.pic, eView.mPic);
			eView.mGood.setTag(model);
		}
		return convertView;
	}

	public final class PersonalTailorView {
		public ImageView mPic;
		public TextView mContact;
		public TextView mDetails;
		public TextView mPrice;
		public TextView mEffectiveTime;
		public ImageView mGood;
		public TextView mGoodNum;
		public ImageView mShare;
	}

}
