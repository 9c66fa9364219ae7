package com.sollavo.crazyad.fragment;

// Placeholder until its own issue lands.
public class ExchangeFragment extends BaseFragment {

	@Override
	protected void initData() {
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
