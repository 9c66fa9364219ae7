/*
 * Hosts MyLotteryListView and hands it the current member and the shared ImageFetcher; the
 * header's back button closes the screen with a slide-right transition.
 */
package com.sollavo.crazyad.activity;

import android.os.Bundle;
import android.view.View;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.cache.ImageFetcher;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.widget.HeaderBar;
import com.sollavo.crazyad.widget.MyLotteryListView;

/**
 * 我的中奖：列出会员中得的奖品，可去领奖。
 */
public class MyLotteryActivity extends BaseActivity {

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
			// Called right after finish, it replaces the default exit animation with the slide.
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_lottery);
		((HeaderBar) findViewById(R.id.header_bar)).setLeftButtonOnClickedListener(listener, -1);
		((MyLotteryListView) findViewById(R.id.lottery_list)).init(this, PersonalInfoModel.sPerson,
				ImageFetcher.getInstance(this));
	}
}
