/*
 * Binds courier comment records to list rows, one row per record, reusing recycled row views. Each
 * row shows a phone string with the creation time, the comment text and a star score. The data
 * list, inflater and context come from the MyAdapter base class.
 */
package com.sollavo.crazyad.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.Util;
import com.sollavo.crazyad.model.CourierCommentModel;
import com.sollavo.crazyad.widget.ScoreStar;

import java.util.List;

public class CourierCommentAdapter extends MyAdapter<CourierCommentModel> {
	private Resources mRes;

	public CourierCommentAdapter(Activity activity, List<CourierCommentModel> list) {
	    super(activity, activity, list);
		mRes = mContext.getResources();
	}

	public int getCount() {
		return mDataList.size();
	}

	public Object getItem(int position) {
		return mDataList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates the row layout only when no recycled view is passed in, and caches its three child
	 * views in a CourierView tag so later calls skip findViewById.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		CourierView cv;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.courier_comment_item, null);
			cv = new CourierView();
			cv.title = (TextView) convertView.findViewById(R.id.name_and_time);
			cv.comment = (TextView)convertView.findViewById(R.id.comment); 
			cv.star =(ScoreStar)convertView.findViewById(R.id.star);
			
			convertView.setTag(cv);
		} else {
			cv = (CourierView) convertView.getTag();
		}
		
		CourierCommentModel cm = mDataList.get(position);
		// A null record leaves the row's views unchanged, so a recycled row keeps whatever it
		// showed before.
		if (cm != null) {
		    // The date pattern begins with two spaces, which separate the time from the phone
		    // string inside the single title view.
		    cv.title.setText(Util.getSafetyPhoneNo(cm.getUserPhone()) 
		                     + Util.getDateString(cm.getCreateTime(), 
		                                          "  yyyy-MM-dd HH:mm"));
		    cv.comment.setText(cm.getComment());
		    cv.star.setScore(cm.getGrade());
		}
		
		return convertView;
	}

	public final class CourierView {
		public TextView title;
		public TextView comment;
		public ScoreStar star;
	}
}
