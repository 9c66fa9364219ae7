/*
 * Shows the lottery list. The layout is inflated in onCreateView, and initData then binds the list
 * to the activity, the signed-in person and the shared image fetcher.
 */
package com.sollavo.crazyad.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.widget.LotteryListView;

/**
 * Lottery page: the prizes, each to play, or with its winners once drawn.
 */
public class LotteryFragment extends BaseFragment {
	private LotteryListView mLotteryListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.fragment_lottery, container, false);
		mLotteryListView = (LotteryListView) findViewById(R.id.lottery_list);
		return mView;
	}

	@Override
	protected void initData() {
		// The person is read from PersonalInfoModel.sPerson when initData runs; none of the empty
		// hooks below rebinds it.
		mLotteryListView.init(activity, PersonalInfoModel.sPerson, mImageFetcher);
	}

	@Override
	public void onLogin() {
	}

	@Override
	public void onLogout() {
	}

	@Override
	public void onEnter() {
	}

	@Override
	public void onLeave() {
	}
}
