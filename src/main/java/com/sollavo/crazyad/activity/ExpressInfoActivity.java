/*
 * Shows the tracking details of one shipment: carrier, tracking number, status and a timeline of
 * remarks. onCreate reads a JSON string from the "express_info" intent extra and builds an
 * ExpressInfoModel from it before the layout is inflated. initView then fills the header texts
 * from the model and hands the model's remark list to RemarkInfoAdapter. The adapter draws each
 * remark as a timeline row and uses the model's overall status for the last row's icon, so the
 * model must exist before the list is shown.
 */
package com.sollavo.crazyad.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.adapter.MyAdapter;
import com.sollavo.crazyad.model.ExpressInfoModel;
import com.sollavo.crazyad.model.ExpressInfoModel.RemarkInfoModel;
import com.sollavo.crazyad.widget.HeaderBar;

import java.util.List;

public class ExpressInfoActivity extends BaseActivity {
    /**
     * Intent extra key under which callers must put the JSON used to build expressInfo.
     */
    private final static String INFO_KEY = "express_info";
    private ExpressInfoModel expressInfo = null;
    private ListView mListView;
    private Resources mRes;
    private RemarkInfoAdapter mAdapter;
    private HeaderBar mHeaderBar;

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_btn:
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				break;
			}
		}
	};

    /**
     * Maps the numeric status to a label. Codes 0 to 5 have their own labels; any other value
     * keeps the default "未知" text, so for example 7 shows that default.
     */
    private String getStatusString(int status) {
		String ret = "未知";
		switch (status) {
		case 0:
			ret = "查询失败";
			break;
		case 1:
			ret = "正常";
			break;
		case 2:
			ret = "派送中";
			break;
		case 3:
			ret = "已签收";
			break;
		case 4:
			ret = "退回";
			break;
		case 5:
			ret = "其它错误";
			break;
		}
		return ret;

	}

    /**
     * Parsing happens in the ExpressInfoModel constructor; if the extra is absent, null is passed
     * to it.
     */
    private void initModel(final String jsonString) {
		expressInfo = new ExpressInfoModel(jsonString);
    }

    private void initView() {
		mListView = (ListView) findViewById(R.id.list);
		
		
		mHeaderBar = (HeaderBar) findViewById(R.id.header_bar);
		mHeaderBar.setLeftButtonOnClickedListener(listener, -1);
		
		// Each value is formatted into a string resource template, so the resource decides the
		// wording around it.
		String company = expressInfo.expTextName;
		((TextView) findViewById(R.id.company)).setText(mRes.getString(
				R.string.express_info_company, company));
		((TextView) findViewById(R.id.express_id)).setText(mRes.getString(
				R.string.express_info_id, expressInfo.mailNo));
		((TextView) findViewById(R.id.status))
				.setText(mRes.getString(R.string.express_info_status,getStatusString(expressInfo.status)));
		// The model's remark list goes straight to the adapter, so the rows show exactly the
		// entries in that list.
		mAdapter = new RemarkInfoAdapter(this,expressInfo.remarkInfos);
		mListView.setAdapter(mAdapter);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// initView needs mRes, so it is set before initView runs.
	mRes = getResources();
	String jsonString = getIntent().getStringExtra(INFO_KEY);
	initModel(jsonString);
	setContentView(R.layout.express_info_list);
	initView();
    }

    /**
     * A non-static inner class, so getView can read expressInfo.status from the enclosing
     * activity.
     */
    class RemarkInfoAdapter extends MyAdapter<RemarkInfoModel>{
    	public RemarkInfoAdapter(Context context,List<RemarkInfoModel> dataList) {
    		super(context,dataList);
    	}
    	/**
    	 * Cached in each row's tag, so recycled rows skip the findViewById lookups.
    	 */
    	private class Holder {
    		TextView date;
    		TextView remark;
    		View lineTop;
    		View lineBottom;
    		ImageView icon;
    	}
		@Override
		public int getCount() {
			// Reads mDataList directly, so a model without a remark list would throw here.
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
		/**
		 * Status 3 gets the checked icon, and 0, 4 and 5 share the return icon; any other value,
		 * including 1 and 2, gets the in-process icon.
		 */
		private int getStatusIcon(int status){
			int id;	
			switch (status) {
			case 0:
			case 4:
			case 5:
				id = R.drawable.remark_return;
				break;
			case 3:
				id = R.drawable.remark_checked;
				break;
			default:
				id = R.drawable.remark_process;
				break;
			}
			return id;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = mInflater.inflate(
						R.layout.express_remark_info_item, null);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.remark = (TextView) convertView.findViewById(R.id.remark);
				holder.lineTop = convertView.findViewById(R.id.remark_line_top);
				holder.lineBottom = convertView.findViewById(R.id.remark_line_bottom);
				holder.icon = (ImageView) convertView.findViewById(R.id.remark_icon);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			RemarkInfoModel model = (RemarkInfoModel)getItem(position);
			holder.date.setText(model.time);
			holder.remark.setText(model.context);
			// The first row hides the top line and the last row hides the bottom line, so the rows
			// join into one timeline. With three remarks, row 0 gets the common icon, row 1 shows
			// both lines and row 2 shows the status icon. A single remark takes this first branch,
			// so no status icon appears. Every branch sets all three views because recycled rows
			// keep their old state.
			if (position == 0) {
				holder.lineTop.setVisibility(View.INVISIBLE);
				holder.lineBottom.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(R.drawable.remark_common);
			} else if (position == getCount() -1) {
				// The last entry shows the icon for the overall delivery status
				holder.lineTop.setVisibility(View.VISIBLE);
				holder.lineBottom.setVisibility(View.INVISIBLE);
				holder.icon.setImageResource(getStatusIcon(expressInfo.status));
			} else {
				holder.lineTop.setVisibility(View.VISIBLE);
				holder.lineBottom.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(R.drawable.remark_common);
			}
			return convertView;
		}
    	
    }
}
