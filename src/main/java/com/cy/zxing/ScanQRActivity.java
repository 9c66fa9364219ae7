package com.cy.zxing;

import android.app.Activity;
import android.content.Intent;

// Placeholder until its own issue lands.
public class ScanQRActivity extends Activity {

	public static void startScanQRActivity(Activity activity) {
		activity.startActivity(new Intent(activity, ScanQRActivity.class));
	}
}
