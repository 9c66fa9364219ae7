/*
 * Sends an SMS invite code to one friend's mobile number. The number can be typed in, or taken
 * from a contact picked in the phone book, choosing among several numbers if needed.
 * mSelectedPhone holds the real number to send. A one-shot flag stops the text watcher from
 * replacing it when the box shows "name(number)". Sending checks the number, posts it with the
 * current user's id on a worker thread, and handles the reply in handler. A success closes the
 * screen.
 */
package com.sollavo.crazyad.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sollavo.crazyad.BaseHandler;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.common.PhonePickerDialog;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.RegUtils;
import com.sollavo.crazyad.utils.Utils;
import com.sollavo.crazyad.widget.HeaderBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InviteActivity extends BaseActivity {
	private HeaderBar mHeaderBar;
	private EditText mInvitePhone;
	private Button mSendBtn;
	/**
	 * The number that will actually be sent. It can differ from the text in the box, which may
	 * read "name(number)" after a contact is picked.
	 */
	private String mSelectedPhone;
	private final int CONTACT_PICKER_RESULT = 0;
	private ProgressDialog progressDialog ;
	/**
	 * Set just before code fills the box from a contact, so the next onTextChanged skips and does
	 * not copy the display text into mSelectedPhone.
	 */
	private boolean isChangedByPhoneBook = false;
	
	/**
	 * One listener serves the header's back and right buttons, the send button and the add button.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_btn:
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				break;
			// The header's right button and the send button do the same thing.
			case R.id.right_btn:
			case R.id.send_invite:
				sendInvite ();
				break;
			case R.id.add:
				Intent contactPickerIntent =
						new Intent(Intent.ACTION_PICK,
								ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
				break;
			default:
				break;
			}
		}
	};
	
	private void initView () {
		mInvitePhone = (EditText) findViewById(R.id.phone);
		mInvitePhone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// setText calls this at once, before the caller sets mSelectedPhone. Resetting the
				// flag here means later typing by the user is tracked again.
				if (isChangedByPhoneBook) {
					isChangedByPhoneBook = false;
				} else {
					mSelectedPhone = s.toString();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mSendBtn = (Button) findViewById(R.id.send_invite);
		
		mHeaderBar = (HeaderBar)findViewById(R.id.header_bar);
		mHeaderBar.setLeftButtonOnClickedListener(listener, -1);
		mSendBtn.setOnClickListener(listener);
		mHeaderBar.setRightButtonOnClickedListener(listener, R.drawable.send_mini_ad);
		
		findViewById(R.id.add).setOnClickListener(listener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite);
		initView();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
		case CONTACT_PICKER_RESULT:
			// A cancelled pick does nothing. Only RESULT_OK reads the chosen contact.
			if(resultCode==RESULT_OK){
				Uri contactData = data.getData();
				Cursor cursor =  managedQuery(contactData, null, null, null, null);
				cursor.moveToFirst();
				
				// Returns the contact's display name mapped to all of its phone numbers.
				Map<String, List<String>> phone = getContactPhone(cursor);
				if (phone.size() != 1) {
					DialogFactory.showToast(this, "没有找到合适的联系人！", Toast.LENGTH_LONG).show();
				} else {
					for (String key : phone.keySet()) {
						List<String> pNums = phone.get(key);
						// No numbers gives an error toast. One number fills the box at once. More
						// than one opens PhonePickerDialog, and the box is filled only when a
						// number is chosen.
						if (pNums.size() <= 0) {
							DialogFactory.showToast(this, "没有找到合适的电话号码！", Toast.LENGTH_LONG).show();
						} else if (pNums.size() <= 1) {
							String phoneNumber = pNums.get(0);
							if (phoneNumber != null) {
								// The flag must be set before setText, because setText fires the
								// watcher right away.
								isChangedByPhoneBook = true;
								// An empty display name shows the bare number. Otherwise the box
								// shows the name with the number in parentheses.
								if ("".equals(key)) {
									mInvitePhone.setText(phoneNumber);
								} else {
									mInvitePhone.setText(key + "(" + phoneNumber + ")");
								}
								mSelectedPhone = phoneNumber;
							}
						} else {
							final String uName = key;
							new PhonePickerDialog(this, uName, pNums, new PhonePickerDialog.OnPhoneSelectedListener(){
								@Override
								public void onPhoneSelected(String num) {
									isChangedByPhoneBook = true;
									if ("".equals(uName)) {
										mInvitePhone.setText(num);
									} else {
										mInvitePhone.setText(uName + "(" + num + ")");
									}
									mSelectedPhone = num;
								}
							});
						}
						// Only the first map entry is handled.
						break;
					}
				}
			}
			break;
		}
	}

	/**
	 * Reads HAS_PHONE_NUMBER and DISPLAY_NAME from the cursor's current row, so the caller must
	 * have moved it to the first row already.
	 */
	private Map<String, List<String>> getContactPhone(Cursor cursor) {
		int phoneNum = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
		String userName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		List<String> pNums = new ArrayList<String>();
		Map<String, List<String>> phoneMap = new HashMap<String, List<String>>();
		// Numbers are looked up in the Phone data table only when the contact reports having one.
		// Otherwise the list stays empty.
		if(phoneNum > 0) {  
			//用户的ID，此ID用于联系人信息的Uri查询  
			String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));  
			//查找联系人所在表，获取其联系人的手机号码信息 
			Cursor cur2 = getContentResolver().query(  
			ContactsContract.CommonDataKinds.Phone.CONTENT_URI,  
			null,  
			ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id,  
			null,  
			null);  
			// Collects every Phone.NUMBER row for this contact id, in cursor order.
			if(cur2.moveToFirst()) {   
				while(!cur2.isAfterLast()) { 
					pNums.add(cur2.getString(cur2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
					cur2.moveToNext();
				}   
			}  
			if (!cur2.isClosed()) {
				cur2.close();
			}
			//若要查询此联系人的邮箱或其他信息，依此类推即可 
			//查看ContactsContract.CommonDataKinds下的各个表即可知道都可以查些什么
		}
		// The name is stored even when the list is empty, so the caller can report that no number
		// was found.
		phoneMap.put(userName, pNums);
		return phoneMap;
	}
	
	/**
	 * 发送邀请
	 */
	protected void sendInvite () {
		// mSelectedPhone is checked, not the box text, so a box showing "name(number)" still sends
		// the bare number.
		if (mSelectedPhone == null || Utils.isBlankString(mSelectedPhone)) {
			DialogFactory.showToast(this, "请填写您要邀请好友的电话号码", Toast.LENGTH_SHORT).show();
		} else if(!RegUtils.isCellphone(mSelectedPhone)) {
			showToast(this, "您填写的手机号码有误", Toast.LENGTH_SHORT);
		} else {
			 progressDialog = DialogFactory.showWaitDialog(this,  "正在提交邀请信息，请稍候...");
			progressDialog.show();
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The inviter's id comes from the shared PersonalInfoModel.sPerson, so a user
					// must already be set there.
					PersonalInfoModel sPerson = PersonalInfoModel.sPerson;
					reqResult = HttpClientUtils.sendPostRequest("http://app.adserver.example/app/sms_sendInviteCode.do", 
							new HttpClientUtils.MyHttpParams().add("uid", sPerson.getId()).add("mdn", mSelectedPhone));
					sendHandlerMessage(handler, reqResult);
				}
			}).start();
		}
	}
	
	private void parseSendInviteResponse() {
		super.parseResponse();
		// A blank resultCode counts as success. Then a toast confirms the send and the screen
		// closes with the slide-out animation.
		if (Utils.isBlankString(resultCode)) {
			DialogFactory.showToast(this, "邀请码已经通过短信发送给你的好友", Toast.LENGTH_LONG).show();
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		} else {
			DialogFactory.showToast(this, resultMsg, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Handles the only message this screen sends, the invite reply. The wait dialog is closed
	 * before the result is looked at, so it closes on success and on failure.
	 */
	Handler handler = new BaseHandler<InviteActivity>(this) {
		@Override
		public void handleMessage(Message msg) {
			reqResult = msg.getData().getString("reqResult");
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog.dismiss();
			}
			// A blank body means there was no usable reply, so a generic failure toast is shown
			// instead of parsing.
			if (Utils.isBlankString(reqResult)) {
				DialogFactory.showToast(InviteActivity.this, "很遗憾，邀请失败，请稍后再试...", Toast.LENGTH_LONG).show();
			} else {
				parseSendInviteResponse();
			}
		}
	};
}
