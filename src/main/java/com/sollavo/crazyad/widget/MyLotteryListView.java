/*
 * Pull-to-refresh list of prize records for one person. After init supplies the activity, person
 * and image fetcher, a background thread posts the person's code to the server. The reply travels
 * to mHandler in a message Bundle under "reqResult". The handler parses it, appends the models to
 * both the local list and the adapter, then ends the refresh. An empty reply, a parse failure or
 * an empty list each ends in a toast.
 */
package com.sollavo.crazyad.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Toast;

import com.sollavo.crazyad.BaseHandler;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.adapter.MyLotteryAdapter;
import com.sollavo.crazyad.cache.ImageFetcher;
import com.sollavo.crazyad.model.LotteryModel;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MyLotteryListView extends PullToRefreshListView{
	private List<LotteryModel> mLotteryModelList = new ArrayList<LotteryModel>();
	private MyLotteryAdapter mLotteryAdapter;
	private Activity mActivity;
	private PersonalInfoModel mPerson;
	private ImageFetcher mImageFetcher;
	private boolean isRequesting = false;
	
	public MyLotteryListView(Context context,AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Model parsing goes ahead whenever the text parsed as JSON and resultCode passes
	 * Utils.isBlankString. Because resultCode starts as "", a reply without "result" still reaches
	 * getModelListByJson.
	 */
	private void parseLotteryListResponse(String reqResult)
	{
		String resultCode = "";
		JSONObject json = null;
		try {
			json = new JSONObject(reqResult);
			JSONObject result = json.getJSONObject("result");
			resultCode = result.getString("resultCode");
			// The message value is read only as a check; a missing key throws and is logged like
			// any other parse error.
			result.getString("message");
		} catch (JSONException e) {
			Log.e("CrazyAD", "Response信息解析异常");
			e.printStackTrace();
		}
		
		if (null != json&&Utils.isBlankString(resultCode)) 
		{
			// parse model list
			try {
				List<LotteryModel> list = LotteryModel.getModelListByJson(json);
				if (null != list && list.size() > 0) {
					mLotteryModelList.addAll(list);
					mLotteryAdapter.addPageItems(list);
				}
				else {
					DialogFactory.showToast(mActivity,this.getResources().getString(R.string.no_more_data),Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				DialogFactory.showToast(mActivity, "数据加载失败...", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
		else {
			DialogFactory.showToast(mActivity,this.getResources().getString(R.string.no_more_data),Toast.LENGTH_SHORT).show();
		}
	}

	Handler mHandler = new BaseHandler<Activity>(mActivity) {

		@Override
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			String reqResult = bd.getString("reqResult");
			// handle the result.
			if(Utils.isBlankString(reqResult)){
				DialogFactory.showToast(MyLotteryListView.this.mActivity, "很遗憾，加载失败...", Toast.LENGTH_LONG).show();
			}else{
				parseLotteryListResponse(reqResult);
			}

			onRefreshComplete();
			isRequesting = false;
		}
	};

	private void requestData()
	{
		Runnable requestProcess = new Runnable() {
			@Override
			public void run() {
				// The request is skipped when isRequesting is set or when no person has been given
				// through init.
				if(!isRequesting && null != mPerson)
				{
					List<BasicNameValuePair> mPairs = new ArrayList<BasicNameValuePair>();
					BasicNameValuePair pair = new BasicNameValuePair("code", mPerson.getCode());
					mPairs.add(pair);
					String reqResult = HttpClientUtils.sendPostRequest("http://app.lottery.example/app/AppFindWinPrizeByUser.do", mPairs);
					Message msg = new Message();
					Bundle data = new Bundle();		
					data.putString("reqResult", reqResult);
					msg.setData(data);
					mHandler.sendMessage(msg);
				}
			}
		};
		Thread thread = new Thread(requestProcess);
		thread.start();
	}
	
	public void init(Activity activity,PersonalInfoModel mPerson,ImageFetcher mImageFetcher)
	{
		this.mActivity = activity;
		this.mPerson = mPerson;
		this.mImageFetcher = mImageFetcher;
		// Each init creates a fresh adapter. Models kept from an earlier init on this view are
		// replayed into it instead of being fetched again, and the list field itself is never
		// null.
		this.mLotteryAdapter = new MyLotteryAdapter(mActivity, null, mImageFetcher);
		this.setAdapter(mLotteryAdapter);
		
		if((null == mLotteryModelList || mLotteryModelList.size() == 0))
		{
			requestData();
		}
		else
		{
			mLotteryAdapter.addPageItems(mLotteryModelList);
		}
	}
}
