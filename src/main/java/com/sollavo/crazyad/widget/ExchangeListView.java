/*
 * Pull-to-refresh list of exchange records, loaded from the server one page at a time. init builds
 * an empty adapter, attaches the pull listener and fetches the first page. Each pull asks the
 * adapter for its next page index and calls requestData, which posts on a new thread and hands the
 * raw reply to mHandler. The handler parses the JSON, appends any new items to both
 * mExchangeModelList and the adapter, stops the refresh indicator and clears isRequesting. Pulling
 * therefore adds pages below the existing ones and never replaces them.
 */
package com.sollavo.crazyad.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.sollavo.crazyad.BaseHandler;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.adapter.ExchangeAdapter;
import com.sollavo.crazyad.cache.ImageFetcher;
import com.sollavo.crazyad.model.ExchangeModel;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeListView extends PullToRefreshListView {

    /**
     * Assigned only in init and used as the context for toasts and the date label.
     */
    private Activity mActivity;

    private ExchangeAdapter mExchangeAdapter;

    private PersonalInfoModel mPerson;

    private ImageFetcher mImageFetcher;

    /**
     * Holds every item loaded so far. It outlives any one adapter, so a repeated init can refill a
     * new adapter without a request.
     */
    private List<ExchangeModel> mExchangeModelList = new ArrayList<ExchangeModel>();

    /**
     * True while a page request is running. requestData returns at once while it is set, and only
     * mHandler clears it.
     */
    private boolean isRequesting = false;

    public ExchangeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Receives the worker thread's reply under the key reqResult. A blank reply shows a failure
     * toast; any other reply is parsed. In both cases the refresh indicator is stopped and the
     * guard is released.
     */
    Handler mHandler = new BaseHandler<Activity>(mActivity) {

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String reqResult = data.getString("reqResult");
            if (Utils.isBlankString(reqResult)) {
                DialogFactory.showToast(ExchangeListView.this.mActivity, "很遗憾，加载失败...",Toast.LENGTH_LONG).show();
            }else{
                parseExchangeListResponse(reqResult);
            }
            onRefreshComplete();
            isRequesting = false;
        }
    };

    //解析网络响应
    private void parseExchangeListResponse(String reqResult){
        // Success means the body parsed and result.resultCode is blank. A non-blank code gets the
        // same no-more-data toast as an empty page.
        JSONObject dataObj = null;
        String resultCode = "";
        try {
            dataObj = new JSONObject(reqResult);
            // If the body parses but has no result object, dataObj is set and resultCode stays
            // empty, so the check below still parses the list.
            JSONObject resultObj = dataObj.getJSONObject("result");
            resultCode = resultObj.getString("resultCode");
            resultObj.getString("message");
        } catch (JSONException e) {
            Log.e("CrazyAD", "Response信息解析异常");
            e.printStackTrace();
        }

        if(dataObj != null && Utils.isBlankString(resultCode)){
            try {
                List<ExchangeModel> mModelList = new ExchangeModel().getModelListByJson(dataObj);
                // A null or empty page means there is nothing further to load: nothing is appended
                // and the user is told so.
                if(mModelList != null && mModelList.size() > 0){
                    // The local copy and the adapter are appended together so they keep the same
                    // order.
                    mExchangeModelList.addAll(mModelList);
                    mExchangeAdapter.addPageItems(mModelList);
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

    //请求服务器数据，获取兑换列表
    private void requestData(final int pageNo) {
        // Skips the call while a request is in flight, so rapid pulls cannot start overlapping
        // fetches.
        if (isRequesting)
            return;
        isRequesting = true;
        Runnable businessTask = new Runnable() {
            @Override
            public void run() {
                if (mPerson != null) {
                    // Prefers the person's id and falls back to uid when id is blank. The page
                    // size is fixed at 20.
                    String uid = mPerson.getId();
                    if (Utils.isBlankString(uid)) {
                        uid = mPerson.getUid();
                    }

                    String resultStr = HttpClientUtils.sendPostRequest(
                            "http://app.adservice.example/app/exchange_list.do",
                            new HttpClientUtils.MyHttpParams()
                                    .add("uid", uid)
                                    .add("pageNo",
                                            String.valueOf(pageNo))
                                    .add("pageSize",
                                            String.valueOf(20)));

                    // The reply is always forwarded, even when blank, so the handler can end the
                    // refresh and clear isRequesting.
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

        // The adapter starts with no data; every page reaches it through addPageItems.
        mExchangeAdapter = new ExchangeAdapter(this.mActivity, null, mImageFetcher);
        setAdapter(mExchangeAdapter);
        setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Formats the current time with date, time and abbreviations, for the last-updated
                // label.
                String label = DateUtils.formatDateTime(mActivity,
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // The adapter chooses the page number, so a pull fetches the following page rather
                // than page one again.
                int nextPage = mExchangeAdapter.getNextPageIndex();
                requestData(nextPage);
            }
        });

        // On first use the list is empty, so a request is made. Items kept from an earlier init go
        // straight into the new adapter.
        if(mExchangeModelList == null || mExchangeModelList.size() == 0){
            requestData(mExchangeAdapter.getNextPageIndex());
        }else{
            mExchangeAdapter.addPageItems(mExchangeModelList);
        }
    }

}
