/*
 * Starts the camera or the gallery for a chat picture, each under its own request code, and turns
 * a returned uri into a file path.
 */
package com.sollavo.crazyad.im.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Picture sources for the chat: camera (request 4) and gallery (request 8). The activity gets the
 * result in onActivityResult.
 */
public class ChoosePicUtil {
	private static final int REQUEST_TAKE_PICTURE = 4;
	private static final int REQUEST_CHOOSE_PICTURE = 8;

	/** The camera writes its picture to out. */
	public static void takePicture(Activity activity, File out) {
		// The camera app can only write out once its folder exists.
		File dir = out.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
		activity.startActivityForResult(intent, REQUEST_TAKE_PICTURE);
	}

	public static void choosePicture(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		activity.startActivityForResult(intent, REQUEST_CHOOSE_PICTURE);
	}

	/** The file path behind a file: or content: uri, or null when it has none. */
	public static String getRealFilePath(Context context, Uri uri) {
		if (uri == null)
			return null;
		String scheme = uri.getScheme();
		// A uri with no scheme is taken as a bare path.
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme))
			return uri.getPath();
		String path = null;
		if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			// Only the first row's DATA column is read; no row, or no such column, leaves path
			// null.
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					if (index > -1)
						path = cursor.getString(index);
				}
				cursor.close();
			}
		}
		// Schemes other than file and content also give null.
		return path;
	}
}
