/*
 * Builds a row of page-dot images and keeps one marked as current. initialize creates the
 * ImageView list and records the marked index, invalidate attaches each image that has no parent
 * yet, and updateState moves the mark. initialize has to run before updateState.
 */
package com.sollavo.crazyad.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sollavo.crazyad.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面指示器
 */
public class PageIndicator extends LinearLayout {
	private List<ImageView> mList;
	private LayoutInflater mInflater;
	private int mLastIndex;

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInflater = LayoutInflater.from(context);
		mLastIndex = 0;
	}

	/**
	 * 初始化所有的指示器
	 * 
	 * @param count 指示器数量
	 * @param index 初始指示器下标
	 */
	public void initialize(int count, int index) {
		// An index outside 0..count-1 falls back to 0, so initialize(3, 5) marks the first dot.
		if (index < 0 || index >= count)
			index = 0;

		mList = new ArrayList<ImageView>();
		for (int i = 0; i < count; i++) {
			ImageView img = (ImageView) mInflater.inflate(R.layout.indicator,
					null);
			if (i == index) {
				img.setImageResource(R.drawable.ic_current_page_indicator_hollow);
			} else {
				img.setImageResource(R.drawable.ic_other_page_indicator_hollow);
			}
			mList.add(img);
		}
		mLastIndex = index;
	}

	@Override
	public void invalidate() {
		if (mList != null) {
			for (int i = 0; i < mList.size(); i++) {
				ImageView img = mList.get(i);
				// Images that already have a parent are skipped, so calling this again never adds
				// a dot twice.
				if (img.getParent() == null) {
					addView(img);
				}
			}
		}
	}

	public void updateState(int index) {
		// An empty list or an out-of-range index returns early and leaves the current mark where
		// it was.
		if (mList.size() == 0)
			return;

		if (index >= mList.size() || index < 0)
			return;

		// The old dot is reset before mLastIndex moves, so only one dot shows as current.
		ImageView img = mList.get(mLastIndex);
		img.setImageResource(R.drawable.ic_other_page_indicator_hollow);

		mLastIndex = index;

		img = mList.get(mLastIndex);
		img.setImageResource(R.drawable.ic_current_page_indicator_hollow);
	}

}
