/*
 * ViewPager whose swipe paging can be switched off: while isCanScroll is false, both touch hooks
 * return false, so swipes neither page nor get consumed.
 */
package com.sollavo.crazyad.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager{

	private boolean isCanScroll = true;
	
	public MyViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return isCanScroll?super.onInterceptTouchEvent(ev):false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return isCanScroll?super.onTouchEvent(ev):false;
	}

	/**
	 * Changes only how touches are handled and leaves the current page as it is.
	 */
	public void setScanScroll(boolean isCanScroll)
	{
		this.isCanScroll = isCanScroll;
	}
}
