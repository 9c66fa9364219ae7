/*
 * Shows a static layout; the header's left button goes back through onBackPressed, just like the
 * system back key.
 */
package com.sollavo.crazyad.activity;

import android.os.Bundle;
import android.view.View;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.widget.HeaderBar;

/**
 * 关于我们: what the app is (about_app), opened from MoreActivity.
 */
public class AboutUSActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);
		((HeaderBar) findViewById(R.id.header_bar)).setLeftButtonOnClickedListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		}, -1);
	}
}
