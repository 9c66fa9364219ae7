/*
 * Shows a paged carousel of classic ads fetched from the server, with loading, success and failure
 * states. initData either binds the held model list to the ViewPager, or shows the spinner and
 * starts a thread that builds encrypted parameters, posts the request and parses the reply.
 * classicAdHandler receives the resulting string. A blank string means success and calls initData
 * again to bind the list, while any other text is toasted and the retry text is shown.
 */
package com.sollavo.crazyad.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavo.crazyad.BaseHandler;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.adapter.ClassicAdAdapter;
import com.sollavo.crazyad.model.ClassicAdModel;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.LBSUtils;
import com.sollavo.crazyad.utils.Utils;
import com.sollavo.crazyad.widget.PageIndicatorToast;

import java.util.List;

import org.json.JSONException;

public class ClassicADFragment extends BaseFragment {

	private ClassicAdAdapter adAdapter;
	private ViewPager mChildViewPager;
	private ProgressBar progressBar;
	private TextView sorryText;

	private RelativeLayout viewPagerContainer;
	private PageIndicatorToast mPageIndicator;

	private List<ClassicAdModel> modelList;

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		// Pages 0 and size+1 are wrap-around edges. With 3 models, landing on 0 jumps without
		// animation to 3 and shows 3/3, and landing on 4 jumps to 1 and shows 1/3.
		@Override
		public void onPageSelected(int position) {
			if (adAdapter.getCount() > 1) {
				if (position < 1) {
					position = modelList.size();
				} else if (position > modelList.size()) {
					position = 1;
				}
				mChildViewPager.setCurrentItem(position, false);
				if (isVisiable) {

					showPageIndocator(position, modelList.size());
				}
			}

		}
	};

	/**
	 * Places the page toast 10 dp below the pager's top edge on screen and shows text such as 2/5.
	 */
	private void showPageIndocator(int position, int size) {
		int[] location = new int[2];
		mChildViewPager.getLocationOnScreen(location);
		mPageIndicator.setGravity(Gravity.TOP, 0,
				location[1] + Utils.dipToPixel(10));
		mPageIndicator.showMsg(position + "/" + size);
	}

	private void initView() {

		progressBar = (ProgressBar) findViewById(R.id.progress);
		sorryText = (TextView) findViewById(R.id.loading_fail);
		sorryText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				initData();
			}
		});
		mChildViewPager = (ViewPager) findViewById(R.id.content_viewpager);
		viewPagerContainer = (RelativeLayout) findViewById(R.id.viewpager_layout);
		// When no list has been loaded this adapter gets no models; initData later installs a
		// fresh adapter with the loaded list.
		adAdapter = new ClassicAdAdapter(this, context, activity, modelList,
				mImageFetcher);
		mChildViewPager.setAdapter(adAdapter);
		mChildViewPager.setOffscreenPageLimit(3);
	}

	private void loadFailed() {
		progressBar.setVisibility(View.GONE);
		mChildViewPager.setVisibility(View.GONE);
		sorryText.setVisibility(View.VISIBLE);
	}

	private void loadSuccess() {
		progressBar.setVisibility(View.GONE);
		mChildViewPager.setVisibility(View.VISIBLE);
		sorryText.setVisibility(View.GONE);
	}

	private void loading() {
		progressBar.setVisibility(View.VISIBLE);
		mChildViewPager.setVisibility(View.GONE);
		sorryText.setVisibility(View.GONE);
	}

	/**
	 * Builds params only when PersonalInfoModel.sPerson is set. The user id falls back from getId
	 * to getUid, and a blank or comma-only location is refreshed from LBSUtils and saved back to
	 * the stored profile.
	 */
	private void pakagingParams() {
		PersonalInfoModel person = PersonalInfoModel.sPerson;
		if (person != null) {
			String uid = person.getId();
			if (Utils.isBlankString(uid)) {
				uid = person.getUid();
			}
			String lbs = person.getLbs();
			if (Utils.isBlankString(lbs) || ",".equalsIgnoreCase(lbs.trim())) {
				lbs = LBSUtils.getUserLbs(context);
				person.setLbs(lbs);
				PersonalInfoModel.update(context, person);
			}

			// fall back to a default location when none is known
			String[] args = new String[] { "AdView.do", uid,
					lbs == null || TextUtils.isEmpty(lbs.trim()) ? "40.033912,116.320056"
							: lbs, person.getSessionId() };

			// The arguments are, in order, the action name, user id, location and session id.
			params = HttpClientUtils.encryptParams(args);
		}
	}

	/**
	 * Also the retry path, called from the failure text and the handler. With a non-empty list it
	 * starts at page 1, the first real position in the wrap-around scheme.
	 */
	protected void initData() {
		if (modelList != null && modelList.size() != 0) {
			loadSuccess();
			adAdapter = new ClassicAdAdapter(this, context, activity,
					modelList, mImageFetcher);
			mChildViewPager.setAdapter(adAdapter);
			mChildViewPager.setOnPageChangeListener(onPageChangeListener);
			mChildViewPager.setCurrentItem(1, false);
		} else {
			loading();
			new Thread(runnable).start();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.fragment_classics_ad, container,
				false);

		initView();
		mPageIndicator = new PageIndicatorToast(activity);
		initData();

		return mView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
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

	private boolean isRequesting = false;

	/**
	 * A blank resultCode counts as success and the model list is rebuilt from the whole response;
	 * otherwise the server's message is returned. An empty return value tells the handler the load
	 * succeeded.
	 */
	protected String parseClassicAdResponse() {
		super.parseResponse();
		String resultString = "";
		if (Utils.isBlankString(resultCode)) {
			try {
				modelList = new ClassicAdModel().getModelListByJson(result);
			} catch (JSONException e) {
				e.printStackTrace();
				resultString = "数据加载失败...";
			}
		} else {
			resultString = resultMsg;
		}
		return resultString;
	}

	Runnable runnable = new Runnable() {
		@Override
		public void run() {

			// Runs off the main thread. Only classicAdHandler clears the flag, so initData calls
			// made while a request is in flight do nothing here.
			if (!isRequesting) {
				isRequesting = true;
				pakagingParams();
				reqResult = HttpClientUtils.sendPostRequest(
						"http://app.service.example/app/AD_List.do", params);
				String resultString = "";
				// A blank response means no reply arrived and becomes a fixed error text instead
				// of being parsed.
				if (Utils.isBlankString(reqResult)) {
					resultString = "网络不给力";
				} else {
					resultString = parseClassicAdResponse();
				}
				sendHandlerMessage(classicAdHandler, resultString);
			}
		}
	};

	Handler classicAdHandler = new BaseHandler<ClassicADFragment>(this) {
		@Override
		public void handleMessage(Message msg) {
			String resultString = msg.getData().getString("reqResult");
			if (Utils.isBlankString(resultString)) {
				initData();
			} else {
				DialogFactory.showToast(context, resultString, Toast.LENGTH_SHORT).show();
				loadFailed();
			}
			isRequesting = false;
		}
	};
}
