/*
 * Picks the first screen by comparing the version code saved under "old_version" in the "config"
 * preferences with the running app's version code. A missing key reads as -1, so a first install
 * always takes the paging branch. That branch builds one page per drawable in PAGES, and only the
 * last page's button calls SharePreferenceUtil.updateOldVersionCode before leaving. The splash
 * branch leaves through a delayed post. Both routes end in startMain, which also finishes this
 * activity, so Back does not return to it.
 */
package com.sollavo.crazyad.welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.Util;
import com.sollavo.crazyad.activity.MainActivity;
import com.sollavo.crazyad.utils.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher. After an install or update it pages through what is new; otherwise it shows the
 * splash for 1.5 s. Either way it goes on to MainActivity.
 */
public class Whatsnews extends Activity {
	private static final int[] PAGES = { R.drawable.whats_new_1, R.drawable.whats_new_2 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any difference from the stored code shows the pages, a downgrade as well as an upgrade.
		int oldVersion = getSharedPreferences("config", MODE_PRIVATE).getInt("old_version", -1);
		if (oldVersion != Util.getVersionCode(this)) {
			setContentView(R.layout.whatsnew_viewpager);
			initPages();
		} else {
			setContentView(R.layout.welcome);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// If the user left during the 1500 ms wait, the activity is already finishing
					// and MainActivity is not opened behind them.
					if (!isFinishing()) {
						startMain();
					}
				}
			}, 1500);
		}
	}

	private void initPages() {
		LayoutInflater inflater = LayoutInflater.from(this);
		final List<View> pages = new ArrayList<View>();
		for (int i = 0; i < PAGES.length; i++) {
			View page = inflater.inflate(R.layout.whats_news_item, null);
			((ImageView) page.findViewById(R.id.content)).setImageResource(PAGES[i]);
			View button = page.findViewById(R.id.button);
			// With two drawables in PAGES, only i == 1 gets the visible button; earlier pages
			// offer no way out except swiping on.
			if (i == PAGES.length - 1) {
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SharePreferenceUtil.updateOldVersionCode(Whatsnews.this);
						startMain();
						// Called after startActivity and finish, so it replaces the transition
						// with no enter animation and the whatsnew close animation for this
						// screen.
						overridePendingTransition(0, R.anim.activity_close_whatsnew);
					}
				});
			} else {
				button.setVisibility(View.GONE);
			}
			pages.add(page);
		}

		ViewPager pager = (ViewPager) findViewById(R.id.whatsnew_viewpager);
		// All pages are built up front and kept in the list. instantiateItem returns the view
		// itself as the page key, which is why isViewFromObject can compare by identity. A page
		// removed by destroyItem can be added again later.
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}

	private void startMain() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
