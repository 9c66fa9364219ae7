/*
 * Lists answer choices as rows of text with a radio button, keeping at most one choice selected.
 * Selection is kept in btnStates by position, not in the views, because rows are recycled. A click
 * calls updateSelectedStatus, which clears every entry, marks the clicked position and redraws.
 * Each getView then reapplies the checked state and text colour.
 */
package com.sollavo.crazyad.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sollavo.crazyad.R;

import java.util.HashMap;
import java.util.List;

public class QuestionAnswerAdapter extends MyAdapter<String> {
    /*存放所有RadioButton的选中状态，同一时间最多一个为true */
	 @SuppressLint("UseSparseArrays")
	HashMap<Integer, Boolean>btnStates = new HashMap<Integer, Boolean>();
	
	
	public QuestionAnswerAdapter(Context ctx,List<String>dataList) {
	  super(ctx,dataList);
	  this.mContext = ctx;
	}
    	@Override
    	public int getCount() {
    		
    		return super.getCount();
    	}
    	@Override
    	public Object getItem(int position) {
    		return super.getItem(position);
    	}
    	@Override
    	public long getItemId(int position) {
    		return super.getItemId(position);
    	}

    	@Override
    	public View getView(final int position, View convertView,ViewGroup parent) {
    		AnswerItemView eView = null;
    		if (convertView == null) {
    			eView = new AnswerItemView();
    			convertView = mInflater.inflate(R.layout.question_answer_item, null);
    			eView.adAnswerTv = (TextView)convertView.findViewById(R.id.tv_dialog_answer_item);
    			convertView.setTag(eView);
    		} else {
    			eView = (AnswerItemView) convertView.getTag();
    		}
    		// Looked up on every bind because the holder does not store it when the row is
    		// inflated. A new listener is also set each time, so it captures the current position.
    		eView.answerSelectRb = (RadioButton)convertView.findViewById(R.id.rb_dialog_answer_select);
    		/*为单选按钮设置一个监听器 若被点击着需要均把按钮取消点击，已保证每次只有1个是被点击的*/
    		eView.answerSelectRb .setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					/*更新所有按钮的选中状态*/
					updateSelectedStatus(position);
				}
			});
    		final String item = (String) getItem(position);
    		eView.adAnswerTv.setText(item);
    		boolean isSelected = false;
    		// A missing or false entry counts as unselected, gets gray text, and is stored as
    		// false. For example, after clicking position 2, only key 2 is true and only that row
    		// uses the normal text colour.
    		if (btnStates.get(position) != null
					&& btnStates.get(position)) {
    			isSelected = true;
    			/*选中项使用常规文字颜色*/
    			eView.adAnswerTv.setTextColor(mContext.getResources().getColor(R.color.common_text));
    		}else {
    			btnStates.put(position, false);
    			eView.adAnswerTv.setTextColor(mContext.getResources().getColor(R.color.gray_text));
			}
    		eView.answerSelectRb.setChecked(isSelected);
    		return convertView;
    	}
    	
    	/**
    	 * 选中单选按钮后处理所有radioButton的状态
    	 * @param position 被选中的position
    	 */
    	public void updateSelectedStatus(int position){
    		// Clears every known key, then marks the clicked one. With keys {0,1,2} and position
    		// 1, the map becomes {0:false, 1:true, 2:false}.
    		for(Integer k:btnStates.keySet()){
    			btnStates.put(k, false);
    		}
    		btnStates.put(position, true);
    		//通知所有数据集已经改变 ，重新getView()；
    		this.notifyDataSetChanged();
    	}

    	static class AnswerItemView {
    		public RadioButton answerSelectRb;
    		public TextView adAnswerTv;
    	}
}
