/*
 * Builds the couriers tab. The drop-list bar's filters are restored from the "express_filters"
 * preferences, and each change saves them with the current location city and reloads the list
 * using server parameters taken from the bar. initData hands the list its first parameters, the
 * activity and the shared image fetcher. A tap on a courier row opens CourierDetailActivity with
 * the CourierModel as the "model" parcelable.
 */
package com.sollavo.crazyad.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.sollavo.crazyad.CrazyAdApplication;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.activity.CourierDetailActivity;
import com.sollavo.crazyad.model.CourierModel;
import com.sollavo.crazyad.utils.HttpClientUtils.MyHttpParams;
import com.sollavo.crazyad.utils.SharePreferenceUtil;
import com.sollavo.crazyad.widget.CourierListView;
import com.sollavo.crazyad.widget.DropListBar;

/**
 * Couriers tab: the filter bar over the courier list. The filters are kept between runs; a tap on
 * a courier opens its detail.
 */
public class CourierFragment extends BaseFragment {
	private DropListBar mDropListBar;
	private CourierListView mCourierListView;
	private SharePreferenceUtil mFilterSp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.fragment_courier, container, false);

		mDropListBar = (DropListBar) findViewById(R.id.drop_list_bar);
		mCourierListView = (CourierListView) findViewById(R.id.courier_list);

		// Saved as city, company, price, star; the last slot holds the bar's weight filter.
		mFilterSp = new SharePreferenceUtil(activity, "express_filters");
		// Slot 0, the city, is saved but not read back here; the bar gets slots 1 to 3.
		String[] filters = mFilterSp.getExpressFilters();
		mDropListBar.setFilters(filters[1], filters[2], filters[3]);
		mDropListBar.setOnFilterChangedListener(new DropListBar.OnFilterChangedListener() {
			@Override
			public void onFilterChanged() {
				String[] f = mDropListBar.getFilters();
				// A missing location city is saved as an empty string.
				String city = CrazyAdApplication.sMyLocationCity;
				mFilterSp.saveExpressFilters(city == null ? "" : city, f[0], f[1], f[2]);
				mCourierListView.reloadByNewFilters(getFilterParams());
			}
		});

		mCourierListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header and footer rows (the pull loaders) hold no courier.
				Object item = parent.getItemAtPosition(position);
				if (!(item instanceof CourierModel))
					return;
				Bundle bundle = new Bundle();
				bundle.putParcelable("model", (CourierModel) item);
				startActivity(activity, CourierDetailActivity.class, bundle);
			}
		});
		return mView;
	}

	/** Only the filters the bar sets are sent. */
	private MyHttpParams getFilterParams() {
		MyHttpParams params = new MyHttpParams();
		String company = mDropListBar.getCompanyFilterForServer();
		if (company != null)
			params.add("company", company);
		String price = mDropListBar.getPriceFilterForServer();
		if (price != null)
			params.add("price", price);
		// Unlike company and price, weight is added whatever the bar returns.
		params.add("weight", mDropListBar.getWeightFilterForServer());
		return params;
	}

	@Override
	protected void initData() {
		mCourierListView.init(activity, mImageFetcher, getFilterParams());
	}

	/**
	 * Nothing in this tab reacts to login, logout or tab switches.
	 */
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
