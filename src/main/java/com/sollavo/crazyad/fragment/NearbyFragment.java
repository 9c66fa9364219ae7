/*
 * Shows a home screen with a looping carousel of recommended merchants above a merchant list. On
 * first load a background thread signs a request with the user's id, posts it, parses the merchant
 * list and builds the adapter. It then hands a result string to nearbyHandler. A blank string
 * makes the handler attach the adapter and start a six-second auto-advance; any other string is
 * shown as a toast. The carousel treats pages 1 to size as the real merchants and pages outside
 * that range as wrap pages that jump to the matching real page. A touch stops auto-advance, and
 * the next settled scroll restarts it.
 */
package com.sollavo.crazyad.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sollavo.crazyad.BaseHandler;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.activity.MerchantDetailsActivity;
import com.sollavo.crazyad.adapter.RecommendedMechantsAdapter;
import com.sollavo.crazyad.model.MerchantModel;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.LBSUtils;
import com.sollavo.crazyad.utils.SignVerifyHelper;
import com.sollavo.crazyad.utils.Utils;
import com.sollavo.crazyad.widget.ChildViewPager;
import com.sollavo.crazyad.widget.MerchantListView;
import com.sollavo.crazyad.widget.PageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * 首页
 */
public class NearbyFragment extends BaseFragment {
    // 广告
    private MerchantListView mMerchantListView;
    // 推荐广告
    private List<MerchantModel> mRecommendedMerchantModelList;
    /**
     * Built from mRecommendedMerchantModelList; switchTask treats its count minus two as the
     * number of real merchants.
     */
    private RecommendedMechantsAdapter mRecommendedAdapter;
    /**
     * Shows at most five dots, one per merchant for up to five merchants.
     */
    private PageIndicator mRecommendedPageIndicator;
    private ChildViewPager mRecommends;

    /**
     * 推荐广告单击事件
     */
    private ChildViewPager.OnSingleTouchListener singleTouchListener = new ChildViewPager.OnSingleTouchListener() {

        @Override
        public void onSingleTouch() {
            Intent intent = new Intent();
            Activity activity = getActivity();
            intent.setClass(activity, MerchantDetailsActivity.class);
            Bundle bundle = new Bundle();
            // Page 0 maps to the last merchant and page n to merchant n-1; with three merchants,
            // page 0 gives index 2 and page 2 gives index 1.
            int index = getValidRecommendsIndex(mRecommends.getCurrentItem());
            bundle.putParcelable("ad_model", mRecommendedMerchantModelList.get(index));
            intent.putExtras(bundle);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        }

    };
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            // Acts only once the pager has settled on a page, not on each intermediate scroll
            // frame.
            if (!(positionOffsetPixels == 0)) {
                return;
            }
            // While auto-advance is on, the wrap jumps below are skipped; they run only after a
            // touch has turned it off.
            if (isAuto) {
                return;
            }
            if (mRecommendedAdapter.getCount() > 1) {
                // Wrap jump example: with four merchants, settling on page 0 jumps to page 4 (the
                // last merchant), and settling on page 5 jumps to page 1; the false flag makes the
                // jump without animation.
                if (position < 1) {
                    int endItem = mRecommendedMerchantModelList.size();
                    mRecommends.setCurrentItem(endItem, false);
                } else if (position > mRecommendedMerchantModelList.size()) {
                    mRecommends.setCurrentItem(1, false);
                }
                // 更新标示
                mRecommendedPageIndicator.updateState(mRecommends.getCurrentItem() - 1);
            }
            // Restarts auto-advance after a manual swipe settles, which also sets isAuto back to
            // true.
            startAutoSwitch();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * An empty list gives -1 for page 0, so the list must hold at least one merchant before this
     * is called.
     */
    private int getValidRecommendsIndex(int currentItem) {
        if (currentItem <= 0) { // 第一张页为last
            return mRecommendedMerchantModelList.size() - 1;
        } else { // 重第二项开始与第一个元素对应
            return currentItem - 1;
        }
    }

    private void initView() {
        mRecommends = (ChildViewPager) findViewById(R.id.recommend);
        mRecommends.setOnSingleTouchListener(singleTouchListener);
        // The pager height is two thirds of the screen width; a 1080 px wide screen gives 720 px.
        int screenWidth = Utils.getScreenWidth(activity);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                screenWidth, (int)(screenWidth * 0.66666666666666667));
        mRecommends.setLayoutParams(layoutParams);
        mRecommendedPageIndicator = (PageIndicator) findViewById(R.id.page_indicator);
        mMerchantListView = (MerchantListView) findViewById(R.id.lv_ad);
        mMerchantListView.init(getActivity(), PersonalInfoModel.sPerson, mImageFetcher);
    }

    /**
     * Precondition: strings needs at least two slots, because index 1 is overwritten with the user
     * id before signing. When sPerson is null, params is left unchanged.
     */
    private void pakagingParams(String... strings) {
        PersonalInfoModel person = PersonalInfoModel.sPerson;
        if (person != null) {
            String uid = person.getId();
            // Falls back to getUid when getId is blank.
            if (Utils.isBlankString(uid)) {
                uid = person.getUid();
            }
            String lbs = person.getLbs();
            // A blank location, or one that is only a comma, counts as missing, so a fresh
            // location is fetched and saved back into the person model.
            if (Utils.isBlankString(lbs) || ",".equalsIgnoreCase(lbs.trim())) {
                lbs = LBSUtils.getUserLbs(context);
                person.setLbs(lbs);
                PersonalInfoModel.update(context, person);
            }
            if (lbs != null && TextUtils.isEmpty(lbs.trim())) {
            }
            strings[1] = uid;
            // The signature over all the strings is sent as the single parameter "a".
            String sign = SignVerifyHelper.sign(strings);
            params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("a", sign));
        }
    }

    @Override
    protected void initData() {
        // An empty or missing list triggers a network load; otherwise the cached list is
        // reattached without a request.
        if (mRecommendedMerchantModelList == null || mRecommendedMerchantModelList.size() == 0) {
            new Thread(runnable).start();
        } else {
            mRecommendedAdapter = new RecommendedMechantsAdapter(context, activity, mRecommendedMerchantModelList, mImageFetcher);
            mRecommends.setAdapter(mRecommendedAdapter);
            mRecommends.setOnPageChangeListener(onPageChangeListener);
            mRecommends.setOnTouchListener(onTouchListener);
            // Shows min(size, 5) dots starting at dot 0; eight merchants give five dots.
            mRecommendedPageIndicator.initialize(mRecommendedMerchantModelList.size() <= 5 ? mRecommendedMerchantModelList.size() : 5, 0);
        }
    }

    /**
     * 请求推荐商家
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // 第二项由pakagingParams填入用户id
            pakagingParams("firms_listRecommFirms.do", null, "1", String.valueOf(5));
            // The reply is kept in the inherited reqResult field. A blank reply is reported with a
            // fixed failure message instead of being parsed.
            reqResult = HttpClientUtils.sendPostRequest("http://app.shop.example/app/firms_listTopFirms.do", params);
            String sendResult = Utils.isBlankString(reqResult) ? "\u5f88\u9057\u61be\uff0c\u52a0\u8f7d\u5931\u8d25..." : parseRecommMerchantsResponse();
            // nearbyHandler treats a blank result string as success.
            sendHandlerMessage(nearbyHandler, sendResult);
        }
    };

    Handler nearbyHandler = new BaseHandler<NearbyFragment>(this) {

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String sendResult = data.getString("reqResult");
            // Blank means the adapter was built; any other text is an error message to show.
            if (Utils.isBlankString(sendResult)) {
                mRecommendedPageIndicator.invalidate();
                mRecommends.setAdapter(mRecommendedAdapter);
                mRecommends.setOnPageChangeListener(onPageChangeListener);
                mRecommends.setOnTouchListener(onTouchListener);
                // Starts the first auto-advance once the carousel is attached.
                startAutoSwitch();
            } else {
                DialogFactory.showToast(context, sendResult, Toast.LENGTH_LONG).show();
            }
        }

    };
    private boolean isAuto = true;
    private Runnable switchTask = new Runnable() {

        @Override
        public void run() {
            // When isAuto is false, the task neither moves the pager nor reposts itself, which
            // ends the loop.
            if(isAuto){
                if (mRecommendedAdapter != null) {
                    int count = mRecommendedAdapter.getCount();
                    // Requires more than two pages, that is, at least one real merchant besides
                    // the two wrap pages.
                    if (count > 2) {
                        int item = mRecommends.getCurrentItem();
                        int realSize = count - 2;
                        // Cycles through real pages 1 to realSize; with realSize 3, item 3 gives 3
                        // % 3 + 1 = 1 and item 1 gives 2.
                        int next = item % (realSize) + 1;
                        mRecommends.setCurrentItem(next, true);
                        mRecommendedPageIndicator.updateState(next - 1);
                    }
                }
                // Reposts itself so the carousel advances every six seconds.
                nearbyHandler.postDelayed(switchTask, 6 * 1000);
            }
        }
    };

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false lets the pager still handle the touch and scroll.
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                stopAutoSwitch();
            }
            return false;
        }
    };

    /**
     * 停止轮播自动切
     */
    private void stopAutoSwitch() {
        // Removing the pending task and clearing isAuto together stop any further advances.
        nearbyHandler.removeCallbacks(switchTask);
        isAuto = false;
    }

    /**
     * 开始轮播自动切
     */
    private void startAutoSwitch() {
        // Removing any pending task first keeps at most one switchTask queued.
        nearbyHandler.removeCallbacks(switchTask);
        nearbyHandler.postDelayed(switchTask, 6*1000);
        isAuto = true;
    }

    @Override
    public void onEnter() {

    }

    @Override
    public void onLeave() {

    }

    @Override
    public void onLogin() {

    }

    @Override
    public void onLogout() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // initView must run after this inflation into mView, since it looks views up by id.
        mView = inflater.inflate(R.layout.fragment_nearby, container,
                false);
        initView();
        return mView;
    }

    protected String parseRecommMerchantsResponse() {
        // After the base class parse, a blank resultCode is taken as success, and result is parsed
        // as the merchant list.
        super.parseResponse();
        String errorInfo = "";
        if (Utils.isBlankString(resultCode)) {
            try {
                // Replaces the cached list, so later initData calls reuse it without a request.
                mRecommendedMerchantModelList = new MerchantModel().getModelListByJson(result);
                mRecommendedAdapter = new RecommendedMechantsAdapter(context, activity, mRecommendedMerchantModelList, mImageFetcher);
                mRecommendedPageIndicator.initialize(mRecommendedMerchantModelList.size() <= 5 ? mRecommendedMerchantModelList.size() : 5, 0);
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSON failure returns a fixed failure message, so the handler shows a toast and
                // does not attach the carousel.
                errorInfo = "\u6570\u636e\u52a0\u8f7d\u5931\u8d25...";
            }
        } else {
            // A non-blank resultCode passes the server's message through to the toast.
            errorInfo = resultMsg;
        }
        // An empty string signals success to nearbyHandler.
        return errorInfo;
    }

}
