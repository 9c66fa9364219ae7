package com.sollavo.crazyad.im;

import android.app.Activity;

// Placeholder until its own issue lands.
public class PicDetailActivity extends Activity {
}
