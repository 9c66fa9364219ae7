/*
 * A LinearLayout that inflates R.layout.whats_news_item into itself from both XML constructors. It
 * keeps references to the content image and the button but does nothing further with them.
 */
package com.sollavo.crazyad.welcome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sollavo.crazyad.R;

public class WhatsnewsItem extends LinearLayout {

	private ImageView mContent;
	private Button mButton;
	private View mRootContainer;
	private LayoutInflater mInflater;
	private Context mContext;
	
	
	public WhatsnewsItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	public WhatsnewsItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	private void initView(Context context){
		mContext=context;
		mInflater=LayoutInflater.from(mContext);
		// Passing this layout as root attaches the inflated views to it and returns this layout
		// itself. Both findViewById calls therefore search the same children.
		mRootContainer=mInflater.inflate(R.layout.whats_news_item, this);
		mContent=(ImageView) mRootContainer.findViewById(R.id.content);
		mButton=(Button) findViewById(R.id.button);
		
	}
}
