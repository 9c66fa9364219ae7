/*
 * Shows one chat picture full screen through the shared ImageFetcher.
 */
package com.sollavo.crazyad.im;

import android.os.Bundle;
import android.widget.ImageView;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.activity.BaseActivity;
import com.sollavo.crazyad.cache.ImageFetcher;

/**
 * A chat picture on its own, from ChatListAdapter: extra "picURL" is the uploaded file's URL, or the local path
 * of a picture this side sent.
 */
public class PicDetailActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pic_details);
		// the chat screen stopped the shared loader when it paused
		ImageFetcher.getInstance().setExitTasksEarly(false);
		// No resizer is passed, so the bitmap is scaled to the fetcher's current default size, or
		// kept at full size if none was set.
		ImageFetcher.getInstance().loadImage(getIntent().getStringExtra("picURL"), (ImageView) findViewById(R.id.pic),
				null, null, null);
	}
}
