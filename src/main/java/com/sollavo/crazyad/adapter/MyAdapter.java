/*
 * Base list adapter that holds the backing list, an inflater, the person read at construction, and
 * the raw-reply and parsed-result fields that subclasses fill from network calls. Paging uses a
 * counter that advances with each appended page and resets when the data is cleared.
 */
package com.sollavo.crazyad.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.utils.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAdapter<T> extends BaseAdapter {
	public List<T> mDataList;
	public Activity mActivity;
	protected Context mContext;
	public LayoutInflater mInflater;
	/**
	 * Raw reply text; subclasses set it before calling parseResponse, which reads it.
	 */
	public String reqResult;
	public String resultCode;
	public String resultMsg;
	public SharePreferenceUtil sp;
	public PersonalInfoModel mPerson;

	/**
	 * Number of pages appended since construction or the last cleanData.
	 */
	private int curPageIndex = 0;

	/**
	 * Only this constructor sets mActivity; the two-argument form leaves it null.
	 */
	public MyAdapter(Context context, Activity activity, List<T> list) {
		mActivity = activity;
		init(context, list);
	}

	public MyAdapter(Context context, List<T> list) {
		init(context, list);
	}

	private void init(Context context, List<T> list) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		
		// A null list becomes a new empty one; otherwise the caller's own list object is kept, so
		// appends and clears here change it too.
		if (list == null) {
			mDataList = new ArrayList<T>();
		} else {
			mDataList = list;
		}
		sp = new SharePreferenceUtil(context, "crazy");
		mPerson = PersonalInfoModel.getPersonalInfo(context);
	}
	
	/**
	 * On success it copies resultCode and message from the result object. Any JSON error sets code
	 * -1 and a failure message, so callers see a non-blank code for a malformed reply.
	 */
	public void parseResponse(){
		JSONObject obj;
		try {
			obj = new JSONObject(this.reqResult);
			JSONObject resultObj = obj.getJSONObject("result");
			resultCode = resultObj.getString("resultCode");
			resultMsg = resultObj.getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
			resultCode = "-1";
			resultMsg = "提交失败，请稍后再试";
		}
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

	public View getView(final int position, View convertView, ViewGroup parent) {
		return convertView;
	}

	/**
	 * Starts at 1, so after one addPageItems the next request asks for page 2.
	 */
	public int getNextPageIndex() {
		return curPageIndex + 1;
	}
	
	/**
	 * Counts the page even when the list is empty, then refreshes the view.
	 */
	public void addPageItems(List<T> list) {
		curPageIndex++;
		mDataList.addAll(list);
		notifyDataSetChanged();
	}
	
	public void cleanData() {
		mDataList.clear();
		curPageIndex = 0;
		notifyDataSetChanged();
	}
}
