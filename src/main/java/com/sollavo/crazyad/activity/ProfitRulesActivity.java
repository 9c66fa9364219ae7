/*
 * Shows a static rules layout; the header's left button goes back through onBackPressed, exactly
 * like the system back key.
 */
package com.sollavo.crazyad.activity;

import android.os.Bundle;
import android.view.View;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.widget.HeaderBar;

/**
 * 收益规则: the rules for earning (get_money_rule_1 to 5), opened from MoreActivity.
 */
public class ProfitRulesActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_profit_rules);
		((HeaderBar) findViewById(R.id.header_bar)).setLeftButtonOnClickedListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		}, -1);
	}
}
