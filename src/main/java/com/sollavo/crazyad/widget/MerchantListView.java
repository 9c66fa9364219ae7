/*
 * Pull-to-refresh list of recommended merchants, fetched 20 per page and opened in a detail screen
 * when tapped. init wires the adapter, the pull listener and the item click listener, then fetches
 * the first page. On a worker thread, requestData works out the user's id and location and posts
 * them with the session id. mHandler parses the reply, appends items to both mMerchantModelList
 * and the adapter, and releases isRequesting. The click listener reads from mMerchantModelList, so
 * that list must stay in step with the adapter's rows.
 */
package com.sollavo.crazyad.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.sollavo.crazyad.BaseHandler;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.activity.MerchantDetailsActivity;
import com.sollavo.crazyad.adapter.MerchantAdapter;
import com.sollavo.crazyad.cache.ImageFetcher;
import com.sollavo.crazyad.model.MerchantModel;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.LBSUtils;
import com.sollavo.crazyad.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchantListView extends PullToRefreshListView {

    private Activity mActivity;

    private MerchantAdapter mMerchantsAdapter;

    private PersonalInfoModel mPerson;

    private ImageFetcher mImageFetcher;

    /**
     * Loaded merchants in display order. The click listener looks merchants up here by row
     * position.
     */
    private List<MerchantModel> mMerchantModelList = new ArrayList<MerchantModel>();

    /**
     * Set while a fetch is pending; requestData ignores calls until mHandler clears it.
     */
    private boolean isRequesting = false;

    public MerchantListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A blank reply shows a failure toast, and anything else is parsed. The refresh always ends
     * and the guard is released.
     */
    Handler mHandler = new BaseHandler<Activity>(mActivity) {

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String reqResult = data.getString("reqResult");
            if (Utils.isBlankString(reqResult)) {
                DialogFactory.showToast(MerchantListView.this.mActivity, "很遗憾，加载失败...",Toast.LENGTH_LONG).show();
            }else{
                parseAllMerchantsResponse(reqResult);
            }
            onRefreshComplete();
            isRequesting = false;
        }
    };

    //解析网络响应
    private void parseAllMerchantsResponse(String reqResult){
        // The reply counts as a success only if it parses and resultCode is blank. A body without
        // a result object leaves resultCode empty and is still parsed.
        JSONObject dataObj = null;
        String resultCode = "";
        try {
            dataObj = new JSONObject(reqResult);
            JSONObject resultObj = dataObj.getJSONObject("result");
            resultCode = resultObj.getString("resultCode");
            resultObj.getString("message");
        } catch (JSONException e) {
            Log.e("CrazyAD", "Response信息解析异常");
            e.printStackTrace();
        }

        if(dataObj != null && Utils.isBlankString(resultCode)){
            try {
                List<MerchantModel> mModelList = new MerchantModel().getModelListByJson(dataObj);
                // An empty page shows the no-more-data toast and adds nothing.
                if(mModelList.size() > 0){
                    // Appended to the list and the adapter together, so row positions match list
                    // indices.
                    mMerchantModelList.addAll(mModelList);
                    mMerchantsAdapter.addPageItems(mModelList);
                }else{
                    DialogFactory.showToast(mActivity, getResources().getString(R.string.no_more_data),Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                DialogFactory.showToast(mActivity, "数据加载失败...",Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }else{
            DialogFactory.showToast(mActivity, getResources().getString(R.string.no_more_data),Toast.LENGTH_SHORT).show();
        }
    }

    //请求服务器数据
    private void requestData(final int pageNo) {
        // Drops the call while another fetch is running.
        if (isRequesting)
            return;
        isRequesting = true;
        Runnable businessTask = new Runnable() {
            @Override
            public void run() {
                if (mPerson != null) {
                    List<BasicNameValuePair> paras = new ArrayList<BasicNameValuePair>();

                    // Uses the person's id, or uid when id is blank.
                    String uid = mPerson.getId();
                    if (Utils.isBlankString(uid)) {
                        uid = mPerson.getUid();
                    }

                    String lbs = mPerson.getLbs();
                    // A blank location, or one that is only a comma with both coordinates empty,
                    // counts as missing. A new one is then read from LBSUtils, set on the person
                    // and saved with PersonalInfoModel.update, so later requests reuse it.
                    if(Utils.isBlankString(lbs) || ",".equalsIgnoreCase(lbs.trim())){
                        lbs = LBSUtils.getUserLbs(mActivity);
                        mPerson.setLbs(lbs);
                        PersonalInfoModel.update(mActivity, mPerson);
                    }

                    // If no location could be obtained, a fixed default pair is sent so the
                    // request always carries lbs.
                    if(lbs == null || TextUtils.isEmpty(lbs.trim())){//默认坐标
                        lbs = "40.033912,116.320056";
                    }

                    paras.add(new BasicNameValuePair("uid", uid));
                    paras.add(new BasicNameValuePair("sessionId",mPerson.getSessionId()));
                    paras.add(new BasicNameValuePair("lbs", lbs));
                    paras.add(new BasicNameValuePair("pageNo", String.valueOf(pageNo)));
                    paras.add(new BasicNameValuePair("pageSize", String.valueOf(20)));
                    // Sends uid, sessionId, lbs, pageNo and a page size of 20. The reply, blank or
                    // not, is then forwarded to mHandler.
                    String resultStr = HttpClientUtils.sendPostRequest("https://app.adservice.example/app/firms_listRecommFirms.do",paras);
                    Message mMessage = new Message();
                    Bundle mBundle = new Bundle();
                    mBundle.putString("reqResult", resultStr);
                    mMessage.setData(mBundle);
                    mHandler.sendMessage(mMessage);
                }
            }
        };
        new Thread(businessTask).start();
    }

    //初始化配置
    public void init(final Activity mActivity, final PersonalInfoModel mPerson,
                     final ImageFetcher mImageFetcher) {
        this.mActivity = mActivity;
        this.mPerson = mPerson;
        this.mImageFetcher = mImageFetcher;

        mMerchantsAdapter = new MerchantAdapter(this.mActivity, null, mImageFetcher);
        setAdapter(mMerchantsAdapter);
        setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(mActivity,
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // The adapter supplies the next page index, so each pull appends the page after
                // those already loaded.
                int nextPage = mMerchantsAdapter.getNextPageIndex();
                requestData(nextPage);
            }
        });

        // A first load fetches data. Merchants kept from an earlier init are given to the new
        // adapter without a request.
        if(mMerchantModelList == null || mMerchantModelList.size() == 0){
            requestData(mMerchantsAdapter.getNextPageIndex());
        }else{
            mMerchantsAdapter.addPageItems(mMerchantModelList);
        }

        // Taps open the detail screen for the merchant in that row.
        setOnItemClickListener(merchantClickListener);
    }

    //服务列表点击事件监听
    private AdapterView.OnItemClickListener merchantClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent();
            intent.setClass(mActivity, MerchantDetailsActivity.class);
            Bundle bundle = new Bundle();
            // The position is one ahead of the list index, so position 1 opens the first merchant.
            // The model is passed as a Parcelable under ad_model.
            bundle.putParcelable("ad_model", mMerchantModelList.get(position-1));
            intent.putExtras(bundle);
            mActivity.startActivity(intent);
            // Applies the slide-left transition to the detail screen just started.
            mActivity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        }
    };

}
