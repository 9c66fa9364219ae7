/*
 * Binds a list of lottery offers to list rows and runs two server round trips from each row's
 * button: joining a draw and fetching its winner list. A click reads the row position stored on
 * the button. Depending on the item's status it then shows a toast, requests winners, or, once
 * logged in and with enough cash or points, asks for confirmation and posts the entry. Each
 * request runs on a new thread, stores the raw reply in the inherited reqResult field and hands it
 * to a Handler, which closes the wait dialog and parses the reply. Both flows share one
 * progressDialog field.
 */
package com.sollavo.crazyad.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavo.crazyad.BaseHandler;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.Util;
import com.sollavo.crazyad.activity.LoginActivity;
import com.sollavo.crazyad.activity.SubmitReceiverInfoActivity;
import com.sollavo.crazyad.cache.ImageFetcher;
import com.sollavo.crazyad.cache.ImageWorker;
import com.sollavo.crazyad.common.MyAlertDialog;
import com.sollavo.crazyad.model.LotteryModel;
import com.sollavo.crazyad.model.LotteryWinnerModel;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.Utils;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LotteryAdapter extends MyAdapter<LotteryModel>{
	/**
	 * Row view holder kept as the row's tag, so recycled rows skip the findViewById lookups.
	 */
	public final class ExchangeView {
		public ImageView mPic;
		public TextView mTitle;
		public TextView mContent;
		public TextView mStartTime;
		public TextView mEndTime;
		public TextView mPrice;
		public TextView mPriceNum;
		public Button mLottery;
	}

	/**
	 * Loads row pictures; the caller supplies it and this class never creates one.
	 */
	protected ImageFetcher mImageFetcher;
	/**
	 * Wait dialog for whichever request is running; each request replaces it, and both handlers
	 * dismiss the current one.
	 */
	private ProgressDialog progressDialog;
	private Resources mRes;

	public LotteryAdapter(Activity activity, List<LotteryModel> list, ImageFetcher imageFetcher) {
		super(activity, activity, list);
		this.mImageFetcher = imageFetcher;
		mRes = mContext.getResources();
	}
	
	public int getCount() {
		return mDataList.size();
	}

	public Object getItem(int position) {
		return mDataList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Returns false only when the price is strictly greater than the matching balance: cash for
	 * type 0, points otherwise. BigDecimal.compareTo returns -1, 0 or 1, so an equal balance still
	 * passes. For example, a price of 50 against 30 points gives 1 and the check fails.
	 */
	private boolean canLottery(LotteryModel item){
		boolean result = true;
		BigDecimal priceDec = new BigDecimal(item.getPrice());
		BigDecimal myMoneyDec = null;
		if(item.getType() == 0){// cash
			myMoneyDec = new BigDecimal(mPerson.getCurrentMoney());
		}else{
			myMoneyDec = new BigDecimal(mPerson.getCurrentPoint());
		}
		
		if(priceDec.compareTo(myMoneyDec) == 1){
			result = false;
		}
		
		return result;
	}

	/**
	 * Builds a cancelable confirm dialog with the entry price and both balances; only the positive
	 * button submits the entry through lottery(position) and then closes the dialog.
	 */
	private void showConfirmDialog(final int position){
		final LotteryModel item = mDataList.get(position);
		final MyAlertDialog ad = new MyAlertDialog(mActivity, R.layout.alert_dialog);
		ad.setTitle("参加抽奖吗？");
		String msg = "参与本次抽奖需要" + getPriceString(item) + "\n\n";
		msg += "提示：\n ";
		msg += "您的账户余额："  + mRes.getString(R.string.price_cash, mPerson.getCurrentMoney()) + "\n ";
		msg += "您的积分余额："  + mRes.getString(R.string.price_points, mPerson.getCurrentPoint());
		ad.setMessage(msg);
		ad.setCancelable(true);
		
		ad.setNegativeButton("取消", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ad.dismiss();
			}
		});
		
		ad.setPositiveButton("确定", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				lottery(position);
				ad.dismiss();
			}
		});
	}
	

	/**
	 * Rounds half up before filling the matching string resource: two decimals for cash, a whole
	 * number for points. For example, cash 12.345 becomes 12.35 and points 99.5 becomes 100.
	 */
	private String getPriceString(LotteryModel item){
		String priceStr = "";
		BigDecimal priceDec = new BigDecimal(item.getPrice());
		if(item.getType() == 0){// cash
			priceDec = priceDec.setScale(2, BigDecimal.ROUND_HALF_UP);
			priceStr = mRes.getString(R.string.price_cash, priceDec.toString());
		}else{
			priceDec = priceDec.setScale(0, BigDecimal.ROUND_HALF_UP);
			priceStr = mRes.getString(R.string.price_points, priceDec.toString());
		}
		
		return priceStr;
	}
	
	/**
	 * Reached only after the login check: confirms when the balance covers the price, otherwise
	 * shows the balance-not-enough dialog for the current person.
	 */
	private void checkToStartLottery(int position){
		if(canLottery(mDataList.get(position))){
			showConfirmDialog(position);
		}else{
			DialogFactory.showBalanceNotEnoughDialog(mActivity, mPerson);
		}
	}
	
	/**
	 * Status 1 shows the enter button, status 3 or 4 shows the winner-list button, and any other
	 * status hides and disables it. The click listener branches on the same values, so the two
	 * must change together.
	 */
	private void updateButton(LotteryModel item, Button lotteryBtn){
		int status = item.getStatus();
		if(status == 1){
			lotteryBtn.setText(R.string.lottery);
			lotteryBtn.setVisibility(View.VISIBLE);
			lotteryBtn.setEnabled(true);
		}else if(status == 3 || status == 4){
			lotteryBtn.setText(R.string.lottery_list);
			lotteryBtn.setVisibility(View.VISIBLE);
			lotteryBtn.setEnabled(true);
		}else{
			lotteryBtn.setVisibility(View.GONE);
			lotteryBtn.setEnabled(false);
		}
	}


	/**
	 * Resizes the view, not the bitmap: the width is the screen width less 5 dp and the height
	 * follows the bitmap's ratio, truncated to int. For example, a 400x200 bitmap with a computed
	 * width of 1000 px gets a 1000x500 view, and the bitmap is returned unchanged.
	 */
	private ImageWorker.ResizeImageView resizer = new ImageWorker.ResizeImageView() {
		
		@Override
		public Bitmap resizeImageView(ImageView imageView, Bitmap bitmap) {
			// scale to screen width, keeping the bitmap's aspect ratio
			int w = 0,h = 0;
			ViewGroup.LayoutParams lp = imageView.getLayoutParams();
			w = Utils.getScreenWidth(mContext) - Utils.dipToPixel(5);
			h = (int)(w*((float)bitmap.getHeight()/bitmap.getWidth()));
			lp.width = w;
			lp.height = h;
			imageView.setLayoutParams(lp);
			return bitmap;
		}
	};
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		ExchangeView holder = null;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.lottery_item, null);
			holder = new ExchangeView();

			holder.mPic = (ImageView) convertView.findViewById(R.id.pic);
			holder.mTitle = (TextView) convertView.findViewById(R.id.title);
			holder.mContent = (TextView) convertView.findViewById(R.id.content);
			holder.mStartTime = (TextView) convertView.findViewById(R.id.start_time);
			holder.mEndTime = (TextView) convertView.findViewById(R.id.end_time);
			holder.mPrice = (TextView) convertView.findViewById(R.id.price);
			holder.mPriceNum = (TextView) convertView.findViewById(R.id.num);
			holder.mLottery = (Button) convertView.findViewById(R.id.lottery);
			// One listener serves every row and tells rows apart only by the button tag set during
			// binding.
			holder.mLottery.setOnClickListener(onClickListener);
			convertView.setTag(holder);
		} else {
			holder = (ExchangeView) convertView.getTag();
		}
		
		//填充数据
		LotteryModel item = mDataList.get(position);
		// A null item skips binding, so the recycled row keeps whatever it last showed.
		if (item != null) {
			// Rewritten on every bind because a recycled row keeps its button from the first
			// inflation; the click listener reads this tag back to find the item.
			holder.mLottery.setTag(position);
			// Relative picture paths are made absolute before loading, and the resizer fits the
			// view to the loaded bitmap.
			mImageFetcher.loadImage(Util.getFullPathUrl(item.getPicUrl()),
					holder.mPic, null, null, resizer);
			holder.mTitle.setText(mRes.getString(R.string.lottery_title, item.getTitle()));
			holder.mContent.setText(mRes.getString(R.string.lottery_details,item.getContent()));
			holder.mStartTime.setText(mRes.getString(R.string.lottery_start_time,Util.getDateString(item.getCreateTime(),"yyyy-MM-dd HH:mm:ss")));
			holder.mEndTime.setText(mRes.getString(R.string.lottery_end_time,Util.getDateString(item.getEndTime(),"yyyy-MM-dd HH:mm:ss")));
			holder.mPrice.setText(getPriceString(item));
			holder.mPriceNum.setText(mRes.getString(R.string.lottery_num,item.getPrizeNum()));
			updateButton(item, holder.mLottery);
		}
		return convertView;
	}

	/**
	 * Status 3 only shows a not-drawn-yet toast, and status 4 fetches the winner list. Any other
	 * status goes to the entry path, which continues only when loginIfNeed returns false.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int position = (Integer)v.getTag();
			LotteryModel item = mDataList.get(position);
			if(item.getStatus() == 3){//还未开奖
				Toast.makeText(mActivity, "还未开奖，敬请关注", Toast.LENGTH_SHORT).show();
			}else if(item.getStatus() == 4){
				reqWinnerList(item);
			}else if(!LoginActivity.loginIfNeed(mActivity, mActivity)){
				checkToStartLottery(position);
			}
		}
	};

	/**
	 * Posts the person's code and id with the prize id on a new thread, then passes the reply and
	 * the row position to lotteryHandler in a Bundle, so the result is handled on the handler's
	 * thread and not on the worker.
	 */
	private void lottery(final int position){
		final LotteryModel model = mDataList.get(position);
		progressDialog = DialogFactory.showWaitDialog(mActivity,"正在提交，请稍候...");
		progressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				reqResult = HttpClientUtils.sendPostRequest("http://app.adserver.example/app/AppUserPlayPrize.do", 
						new HttpClientUtils.MyHttpParams()
						.add("code", mPerson.getCode())
						.add("prizeId", model.getId())
						.add("uid", mPerson.getId()));
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("reqResult", reqResult);
				bundle.putInt("position", position);
				msg.setData(bundle);
				lotteryHandler.sendMessage(msg);
			};
		}).start();
	}


	/**
	 * Created in a field initializer, which runs after the super constructor has set mActivity, so
	 * the handler receives the activity passed to this adapter.
	 */
	Handler lotteryHandler = new BaseHandler<Activity>(mActivity){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Stays -1 when the message carries no data, and the parser's bounds check then marks
			// no item.
			int position = -1;
			if(msg != null && msg.getData() != null){
				reqResult = msg.getData().getString("reqResult");
				position = msg.getData().getInt("position");
			}
			if(progressDialog != null) {
				progressDialog.dismiss();
				progressDialog.cancel();
			}
			// A blank reply means the request itself produced nothing, so a generic failure toast
			// replaces parsing.
			if(Utils.isNotBlankString(reqResult)){
				praseLotteryResponse(position);
			}else{
				Util.showSubmitFaildToast(mContext);
			}
		};
	};

	/**
	 * Uses the inherited parseResponse. A non-blank resultCode, including the -1 set for a
	 * malformed reply, counts as failure and shows the server message or a fallback. Only a blank
	 * code counts as success, which sets the item's play count to 1 when the position is still
	 * inside the list.
	 */
	protected void praseLotteryResponse(int position){
		parseResponse();
		String msg = "";
		if(Utils.isNotBlankString(resultCode)){
			if(Utils.isNotBlankString(resultMsg)){
				msg = resultMsg;
			}else{
				msg = "提交失败，请稍后再试！";
			}
		}else{
			if (position >= 0 && position < mDataList.size())
				mDataList.get(position).setLogUserPlayNum(1);
			msg = "感谢您的参与，请关注开奖时间";
		}		
		
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Same flow as lotteryHandler but with no position; the reply goes to the winner parser.
	 */
	Handler winnerHandler = new BaseHandler<Activity>(mActivity){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg != null && msg.getData() != null){
				reqResult = msg.getData().getString("reqResult");
			}
			if(progressDialog != null) {
				progressDialog.dismiss();
				progressDialog.cancel();
			}
			if(!Utils.isBlankString(reqResult)){
				praseWinnerResponse(reqResult);
			}else{
				Util.showSubmitFaildToast(mContext);
			}
		};
	};
	
	/**
	 * Parses the reply itself instead of through parseResponse, and a JSON error shows the failure
	 * toast and stops. A non-blank resultCode returns with no message at all. Otherwise the
	 * winners read from the same JSON fill the dialog, and a null or empty list shows the
	 * not-drawn-yet toast.
	 */
	private void praseWinnerResponse(String reqResult){
		JSONObject obj = null;
		String resultCode;
		try {
			obj = new JSONObject(reqResult);
			JSONObject resultObj = obj.getJSONObject("result");
			resultCode = resultObj.getString("resultCode");
			// The value is discarded, but a reply missing message still throws and lands in the
			// catch block.
			resultObj.getString("message");
		} catch (JSONException e) {
			Log.e("CrazyAD", "Response信息解析异常");
			Util.showSubmitFaildToast(mContext);
			e.printStackTrace();
			return;
		}
		if(obj == null || !Utils.isBlankString(resultCode))
			return;
		try {
			List<LotteryWinnerModel> winnerList = LotteryWinnerModel.getModelListByJson(obj);
			if(winnerList != null && winnerList.size() > 0){
				showWinnersDialog(winnerList);
			}else{
				Toast.makeText(mActivity, "还未开奖，敬请关注", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			Util.showSubmitFaildToast(mContext);
		}
	}
	
	/**
	 * Numbers the winners from 1, shows the current user's own code in full and passes every other
	 * code through Util.getSafetyPhoneNo. The match uses PersonalInfoModel.sPerson, not the
	 * adapter's mPerson. A winner with name and address on record sees them repeated; a winner
	 * without them gets a second button that opens the receiver-info screen.
	 */
	private void showWinnersDialog(final List<LotteryWinnerModel> models){
		StringBuilder ads = new StringBuilder();
		String myCode = PersonalInfoModel.sPerson.getCode();
		boolean bePrized = false;
		boolean needGetPrized = false;
		LotteryWinnerModel myWinnerModel = null;
		for(int i = 0; i < models.size(); i++){
			ads.append("  ").append(i+1).append(". ");
			if(Utils.isNotBlankString(myCode) && myCode.equals(models.get(i).getCode())){
				myWinnerModel = models.get(i);
				ads.append(models.get(i).getCode());
				bePrized = true;
				if(Utils.isNotBlankString(models.get(i).getUserName()) &&
						Utils.isNotBlankString(models.get(i).getAddress()))
					needGetPrized = true;
			}else{
				ads.append(Util.getSafetyPhoneNo(models.get(i).getCode()));
			}
			ads.append("\n");
		}
		if(bePrized){
			if(needGetPrized){
				ads.append("\n中奖啦！您已提交的收货人信息如下：")
					.append("\n姓名：").append(myWinnerModel.getUserName())
					.append("\n地址：").append(myWinnerModel.getAddress())
					.append("\n\n我们会尽快安排发货，如有疑问，请您联系我们的QQ或微信客服。");
			}else{
				ads.append("\n中奖啦！恭喜您，快去领奖吧。");
			}
		}else{
			ads.append("\n中奖名单里没有你哦，下次再试试手气吧。");
		}
		
		final MyAlertDialog ad = new MyAlertDialog(mActivity, R.layout.alert_dialog);
		ad.setTitle("中奖名单");
		ad.setMessage(ads.toString());
		ad.setCancelable(true);
		
		ad.setNegativeButton("知道了", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ad.dismiss();
			}
		});
		
		if (bePrized && !needGetPrized) {
			ad.setPositiveButton("去领奖", new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ad.dismiss();
					// Passes the prize id of the first listed winner.
					startSubmitReceiverInfoActivity(models.get(0).getPrizeId());
				}
			});
			ad.setPositiveButtonBackground(R.drawable.common_button_blue);
		}
	}
	
	/**
	 * Opens the receiver-info screen with the prize id under the key prizeId and a slide-left
	 * transition.
	 */
	private void startSubmitReceiverInfoActivity(String prizeId){
		Bundle b = new Bundle();
		b.putString("prizeId", prizeId);
		Intent intent = new Intent();
		intent.setClass(mActivity, SubmitReceiverInfoActivity.class);
		intent.putExtras(b);
		mActivity.startActivity(intent);
		mActivity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
	/**
	 * Same threading as lottery(), but it posts only the prize id, and the reply reaches
	 * winnerHandler in a Bundle.
	 */
	private void reqWinnerList(final LotteryModel model){
		progressDialog = DialogFactory.showWaitDialog(mActivity,"正在查询...");
		progressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				reqResult = HttpClientUtils.sendPostRequest("http://app.adserver.example/app/AppWinUserList.do", 
						new HttpClientUtils.MyHttpParams().add("prizeId", model.getId()));
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("reqResult", reqResult);
				msg.setData(bundle);
				winnerHandler.sendMessage(msg);
			};
		}).start();
	}
}
