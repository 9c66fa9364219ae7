/*
 * A pull-to-refresh list of couriers matching a set of filter params, loaded page by page. init
 * stores the filters and adapter and requests the first page. requestData posts on a worker thread
 * and passes the raw response to mHandler; handleMessage shows a load-failed toast for a blank
 * response, otherwise parses it, then ends the refresh and clears isRequesting. Unlike the comment
 * list it never hides itself, since empty or failed pages only show a toast. reloadByNewFilters
 * swaps the filters and restarts from an empty list.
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
import com.sollavo.crazyad.adapter.CourierAdapter;
import com.sollavo.crazyad.cache.ImageFetcher;
import com.sollavo.crazyad.model.CourierModel;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.HttpClientUtils.MyHttpParams;
import com.sollavo.crazyad.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CourierListView extends PullToRefreshListView {
    private List<CourierModel> mCourierModelList = new ArrayList<CourierModel>();
    private Activity mActivity;
    private CourierAdapter mCourierAdapter;
    private ImageFetcher mImageFetcher;
    /**
     * Copied into every request; the worker thread reads it when it runs, so whatever value is
     * assigned last is the one sent.
     */
    private MyHttpParams mFilterParams;
    private boolean isRequesting = false;
    Handler mHandler = new BaseHandler<Activity>(mActivity) {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String reqResult = bundle.getString("reqResult");
            if (Utils.isBlankString(reqResult)) {
                DialogFactory.showToast(mActivity, "加载失败", Toast.LENGTH_LONG).show();
            }
            else {
                parseCourierListResponse(reqResult);
            }
            onRefreshComplete();
            isRequesting = false;
        }
    };

    public CourierListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void parseCourierListResponse(String respStr) {
        String resultCode = "";
        JSONObject respJson = null;
        try {
            respJson = new JSONObject(respStr);
            JSONObject result = respJson.getJSONObject("result");
            resultCode = result.getString("resultCode");
            result.getString("message");
        } catch (JSONException e) {
            Log.e("CrazyAD", "Response信息解析异常");
            e.printStackTrace();
        }

        // A blank resultCode is success. When "result" is missing, resultCode stays empty with
        // respJson set, so item parsing is still attempted, and a failure there shows the
        // load-failed toast.
        if (respJson != null && Utils.isBlankString(resultCode)) {
            try {
                List<CourierModel> returnedCouriers = CourierModel.getModelListByJson(respJson);
                // Rows are appended to both the held list and the adapter; an empty page gives the
                // no-more-data toast instead.
                if (returnedCouriers != null && returnedCouriers.size() > 0) {
                    mCourierModelList.addAll(returnedCouriers);
                    mCourierAdapter.addPageItems(returnedCouriers);
                }
                else
                    DialogFactory.showToast(mActivity, getResources().getString(R.string.no_more_data),
                                            Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                DialogFactory.showToast(mActivity, "加载失败", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
        else
            DialogFactory.showToast(mActivity, getResources().getString(R.string.no_more_data),
                                    Toast.LENGTH_SHORT).show();
    }

    private void requestData(final int pageIndex) {
        if (isRequesting)
            return;
        isRequesting = true;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String url = "http://app.example/app/express_findExpressList.do";
                MyHttpParams params = new MyHttpParams();
                // Filters go in first and the paging fields after, with status fixed at "1" and
                // pages of 20 items.
                params.addAll(mFilterParams);
                params = params.add("pageNo", String.valueOf(pageIndex)).add("status", "1").
                        add("pageSize", String.valueOf(20));
                String reqResult = HttpClientUtils.sendPostRequest(url, params);

                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("reqResult", reqResult);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        };
        new Thread(runnable).start();
    }

    /**
     * 刷新最新更新时间
     */
    private void updateLastUpdatedLabel(PullToRefreshBase<ListView> refreshView) {
        String label = DateUtils.formatDateTime(mActivity, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_CAP_NOON_MIDNIGHT);
        // 更新最新刷新时间
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
    }

    public CourierModel getCourier(int index) {
        // Reads straight from the adapter, so index must be a position in the adapter's data.
        return (CourierModel) mCourierAdapter.getItem(index);
    }

    /**
     * Must be called before any pull or reload, since it creates mCourierAdapter. filterParams is
     * used for every later page until reloadByNewFilters replaces it.
     */
    public void init(Activity activity, ImageFetcher imageFetcher, MyHttpParams filterParams) {
        mActivity = activity;
        mImageFetcher = imageFetcher;
        mFilterParams = filterParams;
        mCourierAdapter = new CourierAdapter(mActivity, null, mImageFetcher);
        setAdapter(mCourierAdapter);
        setMode(PullToRefreshBase.Mode.BOTH);
        setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                updateLastUpdatedLabel(refreshView);
                // The held list and the adapter are cleared before its next page index is read.
                mCourierModelList.clear();
                mCourierAdapter.cleanData();
                requestData(mCourierAdapter.getNextPageIndex());
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                updateLastUpdatedLabel(refreshView);
                // Pull-up appends the adapter's next page without clearing anything.
                requestData(mCourierAdapter.getNextPageIndex());
            }
        });
        // 加载默认数据
        if (mCourierModelList == null || mCourierModelList.size() == 0)
            requestData(mCourierAdapter.getNextPageIndex());
        else
            mCourierAdapter.addPageItems(mCourierModelList);
    }

    /**
     * New filters are stored before the request starts, because the worker thread reads
     * mFilterParams when it runs. Both the held list and the adapter are emptied first, and the
     * new filters are asked for even while a page is still loading.
     */
    public void reloadByNewFilters(MyHttpParams filterParams) {
        mFilterParams = filterParams;
        mCourierModelList.clear();
        mCourierAdapter.cleanData();
        // Clearing the flag lets requestData below start even when a thread is already running;
        // that earlier thread still posts its response to mHandler afterwards.
        isRequesting = false;
        requestData(mCourierAdapter.getNextPageIndex());
    }
}
