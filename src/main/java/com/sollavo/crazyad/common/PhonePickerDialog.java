/*
 * Shows a dialog that lists phone numbers under a name and reports the one the user taps. The
 * constructor builds and shows the dialog and binds the given list to a ListView. A tap looks up
 * the same list by position, passes that entry to the listener if one was given, and always
 * dismisses the dialog.
 */
package com.sollavo.crazyad.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sollavo.crazyad.R;

import java.util.List;

public class PhonePickerDialog {

	public interface OnPhoneSelectedListener {

		public void onPhoneSelected(String phone);
	}

	private AlertDialog ad;
	private TextView mNameView;
	private ListView mPhonesView;
	private List<String> mPhonesList;
	private OnPhoneSelectedListener mListener;

	public PhonePickerDialog(Activity activity, String name,
			List<String> phones, OnPhoneSelectedListener listener) {
		Activity topActivity = activity;
		while (topActivity.getParent() != null) {
			topActivity = topActivity.getParent();
		}

		mListener = listener;
		mPhonesList = phones;
		ad = new AlertDialog.Builder(topActivity).create();
		ad.show();
		Window window = ad.getWindow();
		window.setContentView(R.layout.phone_picker_dialog);
		mNameView = ((TextView) window.findViewById(R.id.name));
		mNameView.setText(name);
		mPhonesView = ((ListView) window.findViewById(R.id.phones));
		// The adapter uses the original activity as its context, while the dialog itself belongs
		// to the outermost parent activity.
		mPhonesView.setAdapter(new ArrayAdapter<String>(activity,
				R.layout.phone_picker_item, phones));
		mPhonesView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (mListener != null) {
							mListener.onPhoneSelected(mPhonesList
									.get(position));
						}
						ad.dismiss();
					}
				});
	}
}
