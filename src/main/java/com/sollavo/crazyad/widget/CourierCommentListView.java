/*
 * A pull-to-refresh list of comments for one courier, loaded page by page from the server. init
 * wires the adapter and pull handlers and fetches the first page. requestData posts on a worker
 * thread and sends the raw response back through mHandler, whose handleMessage parses it, ends the
 * refresh animation and clears isRequesting. mCourierCommentModelList mirrors the items in the
 * adapter, and both are cleared together on pull-down; init must run before any pull, since the
 * adapter and express id are set there.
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
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.sollavo.crazyad.BaseHandler;
import com.sollavo.crazyad.adapter.CourierCommentAdapter;
import com.sollavo.crazyad.model.CourierCommentModel;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CourierCommentListView extends PullToRefreshListView {
    private List<CourierCommentModel> mCourierCommentModelList = new ArrayList<CourierCommentModel>();
    private String mExpressId;
    private Activity mActivity;
    private CourierCommentAdapter mCourierCommentAdapter;
    /**
     * Guards against overlapping page requests; it is set in requestData and cleared only in
     * handleMessage once a response arrives.
     */
    private boolean isRequesting = false;
    Handler mHandler = new BaseHandler<Activity>(mActivity) {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String reqResult = bundle.getString("reqResult");
            // A blank result skips parsing but still ends the refresh and frees the request guard,
            // so a failed call leaves the list as it was.
            if (Utils.isNotBlankString(reqResult)) {
                parseCourierCommentsListResponse(reqResult);
            }
            onRefreshComplete();
            isRequesting = false;
        }
    };

    public CourierCommentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void parseCourierCommentsListResponse(String respStr) {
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

        // A blank resultCode marks success. If "result" is missing, the exception leaves
        // resultCode empty while respJson is already set, so parsing the item list is still tried.
        if (respJson != null && Utils.isBlankString(resultCode)) {
            try {
                List<CourierCommentModel> returnedCourierComments =
                        CourierCommentModel.getModelListByJson(respJson);
                // An empty page with items already shown means paging has run out and only a toast
                // appears; with nothing shown at all, the whole list view is hidden.
                if (returnedCourierComments != null && returnedCourierComments.size() > 0) {
                    mCourierCommentModelList.addAll(returnedCourierComments);
                    mCourierCommentAdapter.addPageItems(returnedCourierComments);
                }
                else if (mCourierCommentModelList.size() > 0) {
                    DialogFactory.showToast(mActivity, "没有更多评论了", Toast.LENGTH_SHORT).show();
                }
                else {
                    setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (mCourierCommentModelList.size() > 0) {
            DialogFactory.showToast(mActivity, "没有更多评论了", Toast.LENGTH_SHORT).show();
        }
        else {
            setVisibility(View.GONE);
        }
    }

    private void requestData(final int pageIndex) {
        // A pull made while a request is in flight sends nothing; the in-flight response still
        // ends the refresh indicator when it arrives.
        if (isRequesting)
            return;
        isRequesting = true;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Pages hold 20 items, and pageNo is whatever the adapter's getNextPageIndex
                // returned when the pull happened.
                String url = "http://app.example/app/express_findCommentByID.do";
                HttpClientUtils.MyHttpParams params = new HttpClientUtils.MyHttpParams()
                        .add("expressId", mExpressId)
                        .add("pageNo", String.valueOf(pageIndex))
                        .add("pageSize", String.valueOf(20));
                String reqResult = HttpClientUtils.sendPostRequest(url, params);

                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("reqResult", reqResult);
                msg.setData(bundle);
                // The response is handed to mHandler rather than parsed here, so the list and
                // adapter are touched only in handleMessage.
                mHandler.sendMessage(msg);
            }
        };
        new Thread(runnable).start();
    }

    /**
     * 刷新最新更新时间
     */
    private void updateLastUpdatedLabel(PullToRefreshBase<ListView> refreshView) {
        // The pull header's label shows the current date and time, with noon and midnight
        // capitalized.
        String label = DateUtils.formatDateTime(mActivity, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_CAP_NOON_MIDNIGHT);
        // 更新最新刷新时间
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
    }

    /**
     * Called after inflation with the host activity and the courier's express id. Mode BOTH
     * enables pull-down to reload and pull-up to load the next page. When the held list is empty a
     * first page is requested; otherwise its items are added to the new adapter.
     */
    public void init(Activity activity, String expressId) {
        mActivity = activity;
        mExpressId = expressId;
        mCourierCommentAdapter = new CourierCommentAdapter(mActivity, null);
        setAdapter(mCourierCommentAdapter);
        setMode(PullToRefreshBase.Mode.BOTH);
        setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                updateLastUpdatedLabel(refreshView);
                // The held list and the adapter are cleared before its next page index is read.
                mCourierCommentModelList.clear();
                mCourierCommentAdapter.cleanData();
                requestData(mCourierCommentAdapter.getNextPageIndex());
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                updateLastUpdatedLabel(refreshView);
                // Nothing is cleared here, so the next page's items are appended after the rows
                // already shown.
                requestData(mCourierCommentAdapter.getNextPageIndex());
            }
        });
        // 加载默认数据
        if (mCourierCommentModelList == null || mCourierCommentModelList.size() == 0)
            requestData(mCourierCommentAdapter.getNextPageIndex());
        else
            mCourierCommentAdapter.addPageItems(mCourierCommentModelList);
    }
}
