/*
 * Shows the exchange list. The layout is inflated in onCreateView, and initData then binds the
 * list to the activity, the signed-in person and the shared image fetcher.
 */
package com.sollavo.crazyad.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.widget.ExchangeListView;

/**
 * Exchange page: the goods on offer, each exchanged for cash or points.
 */
public class ExchangeFragment extends BaseFragment {
	private ExchangeListView mExchangeListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.fragment_exchange, container, false);
		mExchangeListView = (ExchangeListView) findViewById(R.id.exchange_list);
		return mView;
	}

	@Override
	protected void initData() {
		// The person is read from PersonalInfoModel.sPerson when initData runs; none of the empty
		// hooks below rebinds it.
		mExchangeListView.init(activity, PersonalInfoModel.sPerson, mImageFetcher);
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
