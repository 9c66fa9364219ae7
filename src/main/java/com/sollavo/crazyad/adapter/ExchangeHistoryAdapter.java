/*
 * Fills exchange history rows, reusing each row's inflated view and its looked-up text views
 * through a Holder kept as the view's tag. A row shows the item title inside the formatted
 * exchange_title string and the receiver's details as given.
 */
package com.sollavo.crazyad.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.model.ExchangeHistoryModel;

import java.util.List;

/**
 * One row per exchange: the item and the receiver's name, phone and address.
 */
public class ExchangeHistoryAdapter extends MyAdapter<ExchangeHistoryModel> {
	private Resources mRes;

	public ExchangeHistoryAdapter(Context context, List<ExchangeHistoryModel> dataList) {
		super(context, dataList);
		mRes = context.getResources();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;

		// Only a new row inflates and looks up its children; a recycled convertView already
		// carries its Holder in its tag.
		if (convertView == null) {
			holder = new Holder();

			convertView = mInflater.inflate(R.layout.exchange_history_item, null);

			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.phone = (TextView) convertView.findViewById(R.id.phone);
			holder.address = (TextView) convertView.findViewById(R.id.address);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		ExchangeHistoryModel model = (ExchangeHistoryModel) getItem(position);

		// The title is passed as an argument to the exchange_title format string rather than shown
		// bare.
		holder.title.setText(mRes.getString(R.string.exchange_title, model.getTitle()));
		holder.name.setText(model.getName());
		holder.phone.setText(model.getPhone());
		holder.address.setText(model.getAddress());

		return convertView;
	}

	private static class Holder {
		TextView title;
		TextView name;
		TextView phone;
		TextView address;
	}
}
