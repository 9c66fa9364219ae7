/*
 * Wraps one Toast around a custom inflated layout so page messages can be shown repeatedly: the
 * constructor inflates the view and finds its text field, and showMsg swaps the text and shows the
 * same Toast again.
 */
package com.sollavo.crazyad.widget;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavo.crazyad.R;

/**
 * 页码指示Toast
 */
public class PageIndicatorToast {

	private Toast mPageIndicator;
	private TextView mMsg;

	public PageIndicatorToast(Activity activity) {
		View v = activity.getLayoutInflater().inflate(
				R.layout.page_indicator_toast, null);
		mPageIndicator = new Toast(activity);
		mPageIndicator.setView(v);

		mMsg = (TextView) v.findViewById(R.id.text);
	}

	public void setGravity(int gravity, int x, int y) {
		mPageIndicator.setGravity(gravity, x, y);
	}

	public void showMsg(String msg) {
		mMsg.setText(msg);
		mPageIndicator.show();
	}

}
