/*
 * Fills the rows of an answer history list from AnswerHistoryModel records held in the inherited
 * mDataList, and drops records with no price as each page is appended. getView reuses row views
 * through a Holder tag. It picks the label, colour and price text by rewards type: 1 shows the
 * price as whole points, 0 as cash, and any other value as a donation whose price loses its first
 * character.
 */
package com.sollavo.crazyad.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.model.AnswerHistoryModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Ad Click History Adapter
 * 
 */
public class AnswerHistoryAdapter extends MyAdapter<AnswerHistoryModel>{
	/**
	 * Taken from the constructor's context so getView can look up colours and formatted strings
	 * for every row.
	 */
	private Resources mRes;
	
	/**
	 * Row widget cache stored as the row view's tag, so findViewById runs once per inflated row,
	 * not on every bind.
	 */
	private static class Holder {
		TextView adTitleTv;
		TextView adClickTimeTv;
		TextView adPriceTv;
		TextView adTipsTv;
	}

	public AnswerHistoryAdapter(Context context, List<AnswerHistoryModel> list) {
		super(context, list);
		mRes = context.getResources();
	}
	
	/**
	 * price字段为空的记录过滤掉，不加入列表。
	 */
	@Override
	public void addPageItems(List<AnswerHistoryModel> moreItems) {
		// Null-priced entries are gathered first and removed in one call, which avoids shifting
		// indexes inside the loop. The caller's list is changed in place: for [a("5"), b(null)],
		// only a stays in moreItems and reaches super.
		List<AnswerHistoryModel> removeFlag = new ArrayList<AnswerHistoryModel>();
		for(int i =0; i<moreItems.size(); i++){
			if (moreItems.get(i).getPrice() == null) {
				removeFlag.add(moreItems.get(i));
			}
		}
		if (removeFlag.size()>0) {
			moreItems.removeAll(removeFlag);
		}
		super.addPageItems(moreItems);
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = mInflater.inflate(R.layout.answer_history_item, null);
			
			holder.adTitleTv = (TextView) convertView.findViewById(R.id.tv_history_ad_title);
			holder.adClickTimeTv = (TextView) convertView.findViewById(R.id.tv_history_answer_time);
			holder.adTipsTv = (TextView) convertView.findViewById(R.id.tv_history_tip1);
			holder.adPriceTv = (TextView) convertView.findViewById(R.id.tv_history_answer_price);
			
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		AnswerHistoryModel item = (AnswerHistoryModel) getItem(position);
		holder.adTitleTv.setText(item.getAdTitle());
		holder.adClickTimeTv.setText(item.getClickTime());
        
		if (item.getRewardsType() == 1) {	//积分广告
        	// A non-numeric price makes the BigDecimal constructor throw; intValue drops the
        	// fraction, so "12.7" shows as 12 points.
        	BigDecimal bd = new BigDecimal(item.getPrice());
            holder.adTipsTv.setText(R.string.profit);
            holder.adPriceTv.setTextColor(mRes.getColor(R.color.blue_text));
            holder.adPriceTv.setText(mRes.getString(R.string.price_points, String.valueOf(bd.intValue())));
        } else {
        	if (item.getRewardsType() == 0) {	//收益
        		holder.adTipsTv.setText(R.string.profit);
        		holder.adPriceTv.setTextColor(mRes.getColor(R.color.red_text));
        		holder.adPriceTv.setText(mRes.getString(R.string.price_cash, item.getPrice()));
        	} else {	//捐款
        		holder.adTipsTv.setText(R.string.contribute);
        		holder.adPriceTv.setTextColor(mRes.getColor(R.color.green_text));
        		// substring(1) removes the leading character, so a donation price of "-5.00" is
        		// shown as "5.00".
        		holder.adPriceTv.setText(mRes.getString(R.string.price_cash, item.getPrice().substring(1)));
        	}
        }
		
		return convertView;
	}

}
