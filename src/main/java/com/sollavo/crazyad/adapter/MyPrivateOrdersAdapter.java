/*
 * Lists the user's private delivery orders: receiver address, courier name, creation time, a
 * status label, and a bubble with the unread message count. Unread counts are read from MsgDAO by
 * order id when a page is added and again in refreshUnreadMessageNum. They are stored on each
 * model, so getView reads only the model. updateOrderStatus changes one order in place and redraws
 * the list.
 */
package com.sollavo.crazyad.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.Util;
import com.sollavo.crazyad.im.dao.MsgDAO;
import com.sollavo.crazyad.model.MyPrivateOdersModel;
import com.sollavo.crazyad.widget.NumBubbleTextView;

import java.util.List;

public class MyPrivateOrdersAdapter extends MyAdapter<MyPrivateOdersModel> {

	private Resources mRes;
	
	public MyPrivateOrdersAdapter(Context context,
			List<MyPrivateOdersModel> dataList) {
		super(context, dataList);
		mRes = context.getResources();
	}
	
	/**
	 * Counts are filled in before the superclass appends the page, so new rows are bound with a
	 * count already set. That costs one DAO query per item.
	 */
	@Override 
	public void addPageItems(List<MyPrivateOdersModel> pageItems) {
		for (MyPrivateOdersModel item : pageItems) {
			item.setUnreadMessagesNum(MsgDAO.getUnreadMsgNum(mContext, String.valueOf(item.getId())));
		}
		super.addPageItems(pageItems);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = mInflater.inflate(R.layout.my_private_service_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.address = (TextView) convertView.findViewById(R.id.address);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.status = (TextView) convertView.findViewById(R.id.status);
			holder.unread = (NumBubbleTextView) convertView.findViewById(R.id.unread);
			// Bubble colour, shadow and text size are set only when a row is inflated. Recycled
			// rows keep this styling.
			holder.unread.setBackgroundColor(mRes.getColor(R.color.orange_text));
			holder.unread.setShadowColor(mRes.getColor(R.color.half_transparent));
			holder.unread.setTextSize(12);
			convertView.setTag(holder);			
		} else {
			holder = (Holder) convertView.getTag();
		}
		MyPrivateOdersModel model = (MyPrivateOdersModel) getItem(position);
		// A count of zero or less hides the bubble. Both branches are needed because rows are
		// recycled.
		if (model.getUnreadMessagesNum() > 0) {
			holder.unread.setVisibility(View.VISIBLE);
			holder.unread.setNum(model.getUnreadMessagesNum());
		} else {
			holder.unread.setVisibility(View.GONE);
		}
		holder.address.setText(mRes.getString(R.string.private_service_user_address, model.getReceiveAddr()));
		holder.name.setText(mRes.getString(R.string.private_service_express_name, model.getExpressName()));
		holder.date.setText(mRes.getString(R.string.private_service_user_date,
				Util.getDateString(model.getCreateTime(), "yyyy年M月d日 HH:mm")));
		// Status 0 with type 0 shows "waiting for the courier to confirm" with the courier name.
		// Status 0 with any other type shows "waiting to be grabbed" and hides the name. Status 1
		// shows "pending payment". Every other value, negatives included, shows "completed". Every
		// branch sets the name's visibility because of recycling.
		switch (model.getStatus()) {
		case 0:
			if (model.getType() == 0) {
				holder.status.setText("等待快递哥确认");
				holder.name.setVisibility(View.VISIBLE);
			} else {
				holder.status.setText("等待抢单");
				holder.name.setVisibility(View.GONE);
			}
			break;
		case 1:
			holder.status.setText("待支付");
			holder.name.setVisibility(View.VISIBLE);
			break;
		default:
			holder.name.setVisibility(View.VISIBLE);
			holder.status.setText("已完成");
			break;
		}
		return convertView;
	}
	
	/**
	 * Queries the unread count again for every loaded order, one DAO call each, then redraws.
	 */
	public void refreshUnreadMessageNum() {
		for (MyPrivateOdersModel item : this.mDataList) {
			item.setUnreadMessagesNum(MsgDAO.getUnreadMsgNum(mContext, String.valueOf(item.getId())));
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * position indexes mDataList directly, so a value out of range throws
	 * IndexOutOfBoundsException.
	 */
	public void updateOrderStatus(int position, int status) {
		mDataList.get(position).setStatus(status);
		this.notifyDataSetChanged();
	}
	
	private static class Holder {
        TextView name;  
        TextView address;
        TextView date;
        TextView status;
        NumBubbleTextView unread;
    }
}
