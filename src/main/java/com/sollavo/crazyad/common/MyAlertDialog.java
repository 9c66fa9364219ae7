/*
 * Wraps an AlertDialog whose whole window content is replaced by a caller-supplied layout, then
 * offers setters for the title, message and two buttons found in that layout. Both constructors
 * show the dialog at once, so every setter acts on a dialog already on screen. The layout must
 * hold views with the ids title, message, ok and cancel, or the matching setters will fail.
 */
package com.sollavo.crazyad.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.sollavo.crazyad.R;

public class MyAlertDialog {
	private AlertDialog ad;
	private TextView titleView;
	private TextView messageView;
	private Button cancelButton;
	private Button okButton;

	/**
	 * Climbs getParent() to the outermost activity, so the dialog attaches to the top-level window
	 * when this activity is nested inside another.
	 */
	public MyAlertDialog(Activity activity, int layoutResId) {
		while (activity.getParent() != null) {
			activity = activity.getParent();
		}
		ad = new AlertDialog.Builder(activity).create();
		// show() comes before setContentView because the AlertDialog installs its own default
		// content when first shown, which would otherwise overwrite the custom layout.
		ad.show();
		Window window = ad.getWindow();
		window.setContentView(layoutResId);
		titleView = ((TextView) window.findViewById(R.id.title));
		messageView = ((TextView) window.findViewById(R.id.message));
		okButton = ((Button) window.findViewById(R.id.ok));
		cancelButton = ((Button) window.findViewById(R.id.cancel));
	}

	/**
	 * Same as the Activity constructor, but uses the given context directly with no parent lookup.
	 */
	public MyAlertDialog(Context context, int layoutResId) {
		ad = new AlertDialog.Builder(context).create();
		ad.show();
		Window window = ad.getWindow();
		window.setContentView(layoutResId);
		titleView = ((TextView) window.findViewById(R.id.title));
		messageView = ((TextView) window.findViewById(R.id.message));
		okButton = ((Button) window.findViewById(R.id.ok));
		cancelButton = ((Button) window.findViewById(R.id.cancel));
	}

	public void cancel() {
		ad.cancel();
	}

	public void dismiss() {
		ad.dismiss();
	}

	public void setCancelable(boolean cancelable) {
		ad.setCancelable(cancelable);
	}

	public void setHtmlMessage(Spanned spanned) {
		messageView.setText(spanned);
	}

	public void setMessage(int stringResId) {
		messageView.setText(stringResId);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

	/**
	 * The size is read as scaled pixels, so a value of 16 follows the user's font-scale setting.
	 */
	public void setMessageTextSize(int textSize) {
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
	}

	/**
	 * A textId of -1 keeps the layout's current text. The button is made visible only when a
	 * listener is supplied, so passing null leaves its visibility as the layout set it.
	 */
	public void setNegativeButton(int textId,
			View.OnClickListener onClickListener) {
		if (textId != -1) {
			cancelButton.setText(textId);
		}
		if (onClickListener != null) {
			cancelButton.setOnClickListener(onClickListener);
			cancelButton.setVisibility(View.VISIBLE);
		}
	}

	public void setNegativeButton(String text,
			View.OnClickListener onClickListener) {
		if (text != null) {
			cancelButton.setText(text);
		}
		if (onClickListener != null) {
			cancelButton.setOnClickListener(onClickListener);
			cancelButton.setVisibility(View.VISIBLE);
		}
	}

	public void setNegativeButtonBackground(int resId) {
		if (resId != -1) {
			cancelButton.setBackgroundResource(resId);
		}
	}

	public void setPositiveButton(int textId,
			View.OnClickListener onClickListener) {
		if (textId != -1) {
			okButton.setText(textId);
		}
		if (onClickListener != null) {
			okButton.setOnClickListener(onClickListener);
			okButton.setVisibility(View.VISIBLE);
		}
	}

	public void setPositiveButton(String text,
			View.OnClickListener onClickListener) {
		if (text != null) {
			okButton.setText(text);
		}
		if (onClickListener != null) {
			okButton.setOnClickListener(onClickListener);
			okButton.setVisibility(View.VISIBLE);
		}
	}

	public void setPositiveButtonBackground(int resId) {
		if (resId != -1) {
			okButton.setBackgroundResource(resId);
		}
	}

	public void setTitle(int stringResId) {
		titleView.setText(stringResId);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}
}
