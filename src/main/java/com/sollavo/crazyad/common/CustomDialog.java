/*
 * A Dialog that takes its layout and theme at construction and sizes its window to 90% of the
 * screen width, centered: a 1080-pixel-wide screen gives 972.
 */
package com.sollavo.crazyad.common;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.sollavo.crazyad.utils.Utils;

public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int layout, int theme) {

		super(context, theme);
		setContentView(layout);
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = (int) (Utils.getScreenWidth(context) * 0.9f);
		lp.gravity = Gravity.CENTER;
		window.setAttributes(lp);
	}

}
