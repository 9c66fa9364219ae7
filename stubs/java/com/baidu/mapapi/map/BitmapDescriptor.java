// Stand-in for the Baidu Map SDK (not served as a jar that runs here): an icon for markers, my location and info windows.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {
	private final int mResId;
	private Bitmap mBitmap;

	BitmapDescriptor(int resId) {
		mResId = resId;
	}

	BitmapDescriptor(Bitmap bitmap) {
		mResId = 0;
		mBitmap = bitmap;
	}

	/** The picture, drawn from the resource on first use; null once recycled. */
	Bitmap getBitmap(Context context) {
		if (mBitmap == null && mResId != 0 && context != null) {
			Drawable d = context.getResources().getDrawable(mResId, null);
			int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 48;
			int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 48;
			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			d.setBounds(0, 0, w, h);
			d.draw(new Canvas(mBitmap));
		}
		return mBitmap;
	}

	public void recycle() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}
}
