/*
 * Displays a scrolling list of private customized orders under a header bar. onCreateView inflates
 * the layout and then sets up two parts. The list is bound to the current person and the shared
 * image fetcher. The header's right button opens the screen for sending a new request. initData
 * and the enter, leave, login and logout callbacks do nothing.
 */
package com.sollavo.crazyad.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.activity.SendPrivateCustomizedActivity;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.widget.HeaderBar;
import com.sollavo.crazyad.widget.PersonalTailorListView;

/**
 * 私人定制
 */
public class PrivateCustomizedFragment extends BaseFragment {
	// 私人定制--订单滚动
	private PersonalTailorListView mPersonalTailorListView;
	
	private HeaderBar mHeaderBar;

	private void initView(){
		mPersonalTailorListView = (PersonalTailorListView) findViewById(R.id.private_customized_list);
		// The list gets the person from the static sPerson and the image fetcher inherited from
		// the base class.
		mPersonalTailorListView.init(getActivity(), PersonalInfoModel.sPerson, mImageFetcher);
	}

	private void initHeaderBar(){
		mHeaderBar = (HeaderBar) findViewById(R.id.header_bar);
		// The listener checks the view id so it acts only for right_btn; send_mini_ad is the icon
		// placed on that button.
		mHeaderBar.setRightButtonOnClickedListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()){
				case R.id.right_btn:
					startActivity(activity, SendPrivateCustomizedActivity.class, null);
					break;
				}
			}
		}, R.drawable.send_mini_ad);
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.fragment_private_customized, container, false);
		// Both setup methods look up views inside mView, so they must run after the inflation
		// above.
		initView();
		initHeaderBar();
		return mView;
	}

	@Override
	protected void initData() {

	}

}
