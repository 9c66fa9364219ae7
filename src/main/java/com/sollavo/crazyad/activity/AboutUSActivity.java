package com.sollavo.crazyad.activity;

import android.app.Activity;

// Placeholder until its own issue lands.
public class AboutUSActivity extends Activity {
}
