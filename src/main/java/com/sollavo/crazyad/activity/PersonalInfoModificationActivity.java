/*
 * Edits the signed-in member's profile. On create it fills the form from the cached
 * PersonalInfoModel.sPerson, turning the stored sex, degree and job indexes into labels from
 * string arrays. The four choice fields take no typing: tapping or focusing one opens a dialog
 * through DialogClickFocusListener, and the dialog writes the chosen label back. Saving validates
 * every field, converts the labels back to indexes, signs the ordered values into one request
 * parameter and posts it on a worker thread. saveInfoHandler then gets the response, closes the
 * wait dialog, and either shows the server message or refreshes the cached model.
 */
package com.sollavo.crazyad.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavo.crazyad.BaseHandler;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.SignVerifyHelper;
import com.sollavo.crazyad.utils.Utils;
import com.sollavo.crazyad.widget.HeaderBar;
import com.sollavo.crazyad.widget.MemberGradeView;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

@SuppressLint("ValidFragment")
public class PersonalInfoModificationActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Opens the selection dialog once per click or focus gain; the flag is
	 * reset when the dialog is dismissed.
	 */
	abstract class DialogClickFocusListener implements View.OnClickListener,
			DialogInterface.OnDismissListener, View.OnFocusChangeListener {
		/**
		 * True while a dialog opened by this listener is showing. Whichever of click or focus gain
		 * comes first opens the dialog, and the other is ignored until onDismiss clears the flag.
		 */
		private boolean mHandled = false;

		/**
		 * Implementations pass this listener to the dialog as its dismiss listener, which is what
		 * resets mHandled so the field can open its dialog again.
		 */
		public abstract void handleAsClick();

		public void onClick(View v) {
			if (!mHandled) {
				handleAsClick();
				mHandled = true;
			}
		}

		public void onDismiss(DialogInterface dialog) {
			mHandled = false;
		}

		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus && !mHandled) {
				handleAsClick();
				mHandled = true;
			}
		}

	}

	private TextView accountTv;

	private MemberGradeView mGrade;

	private EditText alipayEt;

	private EditText nickNameEt;

	private EditText sexEt;

	private EditText birthdayEt;

	private EditText degreeEt;

	private EditText jobTypeEt;

	private HeaderBar mHearBar;

	private ProgressDialog progressDialog;

	private Resources mRes;

	private Button mSaveInfo;

	/**
	 * Runs when the worker thread started by the save button posts its result. The wait dialog is
	 * closed before any outcome is shown.
	 */
	BaseHandler<PersonalInfoModificationActivity> saveInfoHandler = new BaseHandler<PersonalInfoModificationActivity>(
			this) {
		public void handleMessage(android.os.Message msg) {
			reqResult = msg.getData().getString("reqResult");
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog.dismiss();
			}
			// parseResponse fills resultCode and resultMsg. A non-blank code marks a server-side
			// error, so its message is shown and the cached model is left unchanged.
			if (Utils.isNotBlankString(reqResult)) {
				parseResponse();
				if (Utils.isNotBlankString(resultCode)) {
					DialogFactory.showToast(PersonalInfoModificationActivity.this,
							resultMsg, Toast.LENGTH_LONG).show();
					return;
				}
				// On success the response body itself is parsed as the updated member and stored,
				// so the cache matches what the server returned.
				try {
					PersonalInfoModel person = PersonalInfoModel
							.getModelFromJson(reqResult);
					PersonalInfoModel.update(PersonalInfoModificationActivity.this,person);
					DialogFactory.showToast(
							PersonalInfoModificationActivity.this, "保存成功",
							Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
					DialogFactory.showToast(PersonalInfoModificationActivity.this,
							"很遗憾，保存失败...", Toast.LENGTH_LONG).show();
				}
			} else {
				// A blank response, such as one from a failed request, gets the generic failure
				// toast.
				DialogFactory.showToast(PersonalInfoModificationActivity.this,
						"很遗憾，保存失败...", Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Checks the fields in on-screen order and stops at the first blank one, so only one toast
	 * appears. Returns true only when all six fields have text.
	 */
	private boolean checkParams() {
		boolean result = false;
		if (Utils.isBlankString(alipayEt.getText().toString())) {
			DialogFactory.showToast(this, "请输入银行或支付宝账户以便转账",
					Toast.LENGTH_LONG).show();
		} else if (Utils.isBlankString(nickNameEt.getText().toString())) {
			DialogFactory.showToast(this, "请输入昵称", Toast.LENGTH_LONG).show();
		} else if (Utils.isBlankString(sexEt.getText().toString())) {
			DialogFactory.showToast(this, "请选择性别", Toast.LENGTH_LONG).show();
		} else if (Utils.isBlankString(birthdayEt.getText().toString())) {
			DialogFactory.showToast(this, "请选择生日", Toast.LENGTH_LONG).show();
		} else if (Utils.isBlankString(degreeEt.getText().toString())) {
			DialogFactory.showToast(this, "请选择学历", Toast.LENGTH_LONG).show();
		} else if (Utils.isBlankString(jobTypeEt.getText().toString())) {
			DialogFactory.showToast(this, "请选择职业", Toast.LENGTH_LONG).show();
		} else {
			result = true;
		}
		
		return result;
	}

	/**
	 * Reverse of the lookup in initData: maps a label shown in a field back to its position in the
	 * string array, comparing case-insensitively. Returns -1 when no entry matches.
	 */
	private int getArrayIndexByValue(int arrayId, String value) {
		int result = -1;
		String[] array = mRes.getStringArray(arrayId);
		for (int i = 0; i < array.length; ++i) {
			if (value.equalsIgnoreCase(array[i])) {
				return i;
			}
		}
		return result;
	}

	/**
	 * Does nothing when no member is cached. Sex, degree and job are stored as array indexes in
	 * text form, and an out-of-range index falls back to entry 0. For example, a stored "7"
	 * against a three-entry array shows the first label.
	 */
	private void initData() {
		PersonalInfoModel sPerson = PersonalInfoModel.sPerson;
		if (sPerson != null) {
			accountTv.setText(sPerson.getCode());
			mGrade.setGrade(sPerson.getLevel());
			alipayEt.setText(sPerson.getAlipayNo());
			nickNameEt.setText(sPerson.getCodeName());
			if (Utils.isNotBlankString(sPerson.getSex())) {
				String[] sexArray = mRes.getStringArray(R.array.sex_array);
				int sexIndex = Integer.valueOf(sPerson.getSex());
				sexIndex = (sexIndex < 0 || sexIndex >= sexArray.length) ? 0
						: sexIndex;
				sexEt.setText(sexArray[sexIndex]);
			}
			birthdayEt.setText(sPerson.getBirthday());
			if (Utils.isNotBlankString(sPerson.getDegree())) {
				String[] degrees = mRes.getStringArray(R.array.degree_array);
				int index = Integer.valueOf(sPerson.getDegree());
				index = (index < 0 || index >= degrees.length) ? 0 : index;
				degreeEt.setText(degrees[index]);
			}
			if (Utils.isNotBlankString(sPerson.getJobType())) {
				String[] jobs = mRes.getStringArray(R.array.job_array);
				int index = Integer.valueOf(sPerson.getJobType());
				index = (index < 0 || index >= jobs.length) ? 0 : index;
				jobTypeEt.setText(jobs[index]);
			}
		}
	}

	private void initView() {
		mHearBar = (HeaderBar) findViewById(R.id.header_bar);
		mHearBar.setLeftButtonOnClickedListener(listener, -1);
		accountTv = (TextView) findViewById(R.id.tv_info_account);
		mGrade = (MemberGradeView) findViewById(R.id.member_grade);
		alipayEt = (EditText) findViewById(R.id.et_info_alipayno);
		nickNameEt = (EditText) findViewById(R.id.et_info_nickname);
		sexEt = (EditText) findViewById(R.id.et_info_sex);
		// TYPE_NULL keeps the soft keyboard from taking input, so this field and the three below
		// are filled only from their dialogs.
		sexEt.setInputType(InputType.TYPE_NULL);

		// One listener instance serves both click and focus, so its single mHandled flag stops the
		// two events from opening two dialogs.
		DialogClickFocusListener sexListener = new DialogClickFocusListener() {

			@Override
			public void handleAsClick() {
				showSexSelectDialog(this);
			}
		};
		sexEt.setOnClickListener(sexListener);
		sexEt.setOnFocusChangeListener(sexListener);
		birthdayEt = (EditText) findViewById(R.id.et_info_birthday);
		birthdayEt.setInputType(InputType.TYPE_NULL);
		DialogClickFocusListener birthdayListener = new DialogClickFocusListener() {

			@Override
			public void handleAsClick() {
				showBirthDaySelectDialog(this);
			}
		};
		birthdayEt.setOnClickListener(birthdayListener);
		birthdayEt.setOnFocusChangeListener(birthdayListener);
		degreeEt = (EditText) findViewById(R.id.et_info_degree);
		degreeEt.setInputType(InputType.TYPE_NULL);
		DialogClickFocusListener degreeListener = new DialogClickFocusListener() {

			@Override
			public void handleAsClick() {
				showDegreeDialog(this);
			}
		};
		degreeEt.setOnClickListener(degreeListener);
		degreeEt.setOnFocusChangeListener(degreeListener);
		jobTypeEt = (EditText) findViewById(R.id.et_info_job_type);
		jobTypeEt.setInputType(InputType.TYPE_NULL);
		DialogClickFocusListener jobListener = new DialogClickFocusListener() {

			@Override
			public void handleAsClick() {
				showJobDialog(this);
			}
		};
		jobTypeEt.setOnClickListener(jobListener);
		jobTypeEt.setOnFocusChangeListener(jobListener);
		mSaveInfo = (Button) findViewById(R.id.save_member_info);
		mSaveInfo.setOnClickListener(listener);
	}

	/**
	 * Must run after checkParams so that every field has text to convert.
	 */
	private void pakageReqParams() {
		PersonalInfoModel sPerson = PersonalInfoModel.sPerson;
		// The signature is computed over this ordered array, so each value's position matters, and
		// the two empty strings hold fixed slots. Labels are turned back into indexes: a sex label
		// at array position 1 is sent as "1".
		String[] signParams = new String[] {
				"MemberInfoEdit.do",
				sPerson.getId(),
				nickNameEt.getText().toString(),
				"",
				String.valueOf(getArrayIndexByValue(R.array.sex_array, sexEt
						.getText().toString())), birthdayEt.getText().toString(),
				String.valueOf(getArrayIndexByValue(R.array.job_array, jobTypeEt
						.getText().toString())), "",
				String.valueOf(getArrayIndexByValue(R.array.degree_array, degreeEt
						.getText().toString())), sPerson.getCode(),
				alipayEt.getText().toString(), sPerson.getSessionId() };
		// Only the signature goes into params, under the name "a". The worker thread in the save
		// listener posts this inherited params field.
		String sign = SignVerifyHelper.sign(signParams);
		params = new ArrayList<>();
		params.add(new BasicNameValuePair("a", sign));
	}

	/**
	 * The picker's month is zero-based, so one is added when writing the field. Picking month
	 * index 2, day 5 gives "<year>-3-5", with no zero padding.
	 */
	private void showBirthDaySelectDialog(DialogInterface.OnDismissListener listener) {
		DatePickerDialog datePickerDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						birthdayEt.setText(year + "-" + (monthOfYear + 1) + "-"
								+ dayOfMonth);
					}
				}, 1987, 10, 30);
		// Dismissing the picker clears the listener's flag whether or not a date was set.
		datePickerDialog.setOnDismissListener(listener);
		datePickerDialog.show();
	}

	/**
	 * Choosing an item writes that string-array entry into the field and closes the dialog, which
	 * fires the dismiss listener and re-arms the field. The job and sex dialogs below follow the
	 * same pattern.
	 */
	private void showDegreeDialog(DialogInterface.OnDismissListener listener) {
		AlertDialog dialog = DialogFactory.ToastSingleChoiceDialog(this, "选择学历",
				R.array.degree_array, -1, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						String[] degreeArray = mRes
								.getStringArray(R.array.degree_array);
						degreeEt.setText(degreeArray[which]);
						dialog.cancel();
						dialog.dismiss();
					}
				}, null, null);
		dialog.setOnDismissListener(listener);
		dialog.show();
	}

	private void showJobDialog(DialogInterface.OnDismissListener listener) {
		AlertDialog dialog = DialogFactory.ToastSingleChoiceDialog(this, "选择职业",
				R.array.job_array, -1, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						String[] jobArray = mRes
								.getStringArray(R.array.job_array);
						jobTypeEt.setText(jobArray[which]);
						dialog.cancel();
						dialog.dismiss();
					}
				}, null, null);
		dialog.setOnDismissListener(listener);
		dialog.show();
	}

	private void showSexSelectDialog(DialogInterface.OnDismissListener listener) {
		AlertDialog dialog = DialogFactory.ToastSingleChoiceDialog(this, "选择性别",
				R.array.sex_array, -1, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						String[] sexArray = mRes
								.getStringArray(R.array.sex_array);
						sexEt.setText(sexArray[which]);
						dialog.cancel();
						dialog.dismiss();
					}
				}, null, null);
		dialog.setOnDismissListener(listener);
		dialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mRes must be set before initView and initData, because the dialogs and index lookups
		// read string arrays through it. initView must come before initData, since initData writes
		// into the views that initView finds.
		mRes = getResources();
		setContentView(R.layout.personal_info);
		initView();
		initData();
	}

	/**
	 * Shared by the header's left button and the save button, which are told apart by view id.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_btn:
				finish();
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_right_out);
				break;
			case R.id.save_member_info:
				if (checkParams()) {
					progressDialog = DialogFactory.showWaitDialog(
							PersonalInfoModificationActivity.this,
							"正在保存，请稍候....");
					progressDialog.show();
					// Params are built on the main thread before the worker starts, so the worker
					// only makes the network call and hands the result to saveInfoHandler.
					pakageReqParams();
					new Thread(new Runnable() {

						public void run() {
							reqResult = HttpClientUtils
									.sendPostRequest(
											"http://app.adserver.example/app/MemberInfoEdit.do",
											params);
							sendHandlerMessage(saveInfoHandler, reqResult);
						}
					}).start();
				}
				break;
			}

		}
	};
}
