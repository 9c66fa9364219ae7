/*
 * Offers an app update through a dialog and starts ApkDownloadService to fetch the package from
 * versionUrl. The three-argument constructor stores the force flag and the installed version code
 * in the "config" preferences, which needForceUpdate later reads back. A forced update cannot be
 * dismissed, and declining it ends the process. The one-argument constructor only loads
 * versionCode and versionName, leaving forceUpdate at 0 and versionUrl empty.
 */
package com.sollavo.crazyad.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.activity.ApkDownloadService;
import com.sollavo.crazyad.common.MyAlertDialog;

/**
 * 	检测更新
 */
public class MyAutoUpdate {
	public Activity activity = null;
	private int forceUpdate;
	public int versionCode = 1;
	public String versionName = "";
	private String currentFilePath = "";
	private String currentTempFilePath = "";
	private String fileEx = "";
	private String fileNa = "";
	private String versionUrl = "";

	public MyAutoUpdate(Activity activity, String versionUrl, int forceUpdate) {
		this.activity = activity;
		this.versionUrl = versionUrl;
		this.forceUpdate = forceUpdate;
		SharedPreferences settings = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
		// The two values are written in separate commits under the keys "force_update" and
		// "verison".
		settings.edit().putInt("force_update", forceUpdate).commit();
		settings.edit().putInt("verison", getCurrentVersionCode(activity)).commit();
	}


	public static boolean needForceUpdate(Context context) {
		SharedPreferences settings = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		int value = settings.getInt("force_update", 0);
		int version = settings.getInt("verison", 0);
		// True while a forced flag is stored and the installed version has not risen since it was
		// saved: stored 5 with installed 5 gives true, and after an upgrade to 6 it gives false.
		return (value == 1 && version >= getCurrentVersionCode(context));

	}

	public static int getCurrentVersionCode(Context context) {
		int version = 0;
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	            .getPackageInfo(context.getPackageName(),0);
	        // Stays 0 if the package lookup fails.
	        version = packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
	    }
	    return version;
	}

	public static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Any exception, such as a missing connectivity service, is reported as no network.
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				// 当前网络是连接的
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Offers the update whenever a network is connected; no version comparison happens here.
	 */
	public void check() {
		if (isNetworkAvailable(activity)) {
			showUpdateDialog();
		}
	}

	public void getCurrentVersion() {
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0);
			versionCode = info.versionCode;
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public MyAutoUpdate(Activity activity) {
		this.activity = activity;
		getCurrentVersion();
	}

	public void showUpdateDialog() {
		final MyAlertDialog ad = new MyAlertDialog(activity, R.layout.alert_dialog);
		// Forced mode shows the forced message and blocks cancelling with the back key, so only
		// the buttons close the dialog.
		if(forceUpdate == 1){
			ad.setMessage(R.string.force_update_message);
			ad.setCancelable(false);
		} else {
			ad.setMessage(R.string.update_message);
			ad.setCancelable(true);
		}
		ad.setTitle("有新版本，是否更新？");
		ad.setPositiveButton("是",
				new View.OnClickListener() {
					public void onClick(View v) {
						ad.dismiss();
						// For a forced update, a non-cancelable wait dialog stays up while the
						// service downloads from the down_url extra.
						if (forceUpdate == 1){
							showWaitDialog();
						}
						Intent intent = new Intent(activity, ApkDownloadService.class);
						intent.putExtra("down_url", versionUrl);
						activity.startService(intent);
					}
				});
		
		ad.setNegativeButton("否",
				new View.OnClickListener() {

					public void onClick(View v) {

						// Declining a forced update finishes the activity and kills the app's own
						// process; otherwise the dialog is just cancelled.
						if (forceUpdate == 1) {
							ad.dismiss();
							activity.finish();
							android.os.Process.killProcess(android.os.Process
									.myPid());
							System.exit(0);

						} else {
							ad.cancel();
						}

					}
				});

	}
	
	private void showWaitDialog(){
		final MyAlertDialog ad = new MyAlertDialog(activity, R.layout.alert_dialog);
		ad.setTitle("重要更新");
		ad.setMessage("新版本下载完成后，请务必安装更新，否则将无法使用本软件！");
		ad.setCancelable(false);
		ad.setPositiveButton("取消更新", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears the download notification, then ends the app the same way declining a
				// forced update does.
				ApkDownloadService.removeNotification(activity);
				ad.dismiss();
				activity.finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		});
	}
}
