/*
 * Collects ad text and a contact detail, and refuses to continue while either is blank. It then
 * posts both, with the current user's identity and location, from a worker thread. The inherited
 * reqResult travels back to the main thread through the handler, which closes the progress dialog.
 * A blank response shows a failure toast. Otherwise the response is parsed, and a blank resultCode
 * counts as success and closes the screen.
 */
package com.sollavo.crazyad.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.LBSUtils;
import com.sollavo.crazyad.utils.Utils;
import com.sollavo.crazyad.widget.HeaderBar;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * The handler below is an anonymous inner Handler, which keeps an implicit reference to the
 * activity; the annotation silences the lint warning about that.
 */
@SuppressLint("HandlerLeak")
public class SendMiniAdActivity extends BaseActivity{
	
	private EditText mAdContent;
	private EditText mAdContactInfo;
	private Button mBtnSendAd;
	private HeaderBar mHeaderBar;
	
	private ProgressDialog progressDialog;
	/**
	 * Kept as fields rather than locals so the worker thread's Runnable can read the values
	 * captured when the button was pressed.
	 */
	private String mContent;//广告内容
	private String contactInfo;//联系方式
	
	/**
	 * One listener serves both the header back button and the send button, and it dispatches on
	 * the view id.
	 */
	View.OnClickListener listener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_btn:
				SendMiniAdActivity.this.finish();
				SendMiniAdActivity.this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				break;
			case R.id.send_ad:
				saveAdContent();
				break;
			default:
				break;
			}
		}
	};
	
	 /**
	  * Created during activity construction on the main thread, so handleMessage runs on the main
	  * Looper, where dialogs and toasts may be touched.
	  */
	 Handler handler = new Handler() {
	        @Override
	        public void handleMessage(Message msg)
	        {
	         //关闭进度条
	         if (progressDialog != null)
	         {
	          progressDialog.cancel();
	          progressDialog.dismiss();
	         }
	         // The worker thread's result is read back from the message bundle under the
	         // "reqResult" key; a blank value means nothing usable came back.
	         reqResult = msg.getData().getString("reqResult");
	         if (Utils.isBlankString(reqResult))
	         {
	          DialogFactory.showToast(SendMiniAdActivity.this , "很遗憾，申请失败...", Toast.LENGTH_LONG).show();
	         }
	         else
	         {
	          parseSendAdResponse();
	         }

	        }
	       };

	private void initView() {

		mAdContent = (EditText)findViewById(R.id.ad_content);
		mAdContactInfo = (EditText)findViewById(R.id.ad_contact_info);
		mBtnSendAd = (Button)findViewById(R.id.send_ad);
		mBtnSendAd.setOnClickListener(listener);
		
		mHeaderBar = (HeaderBar) findViewById(R.id.header_bar);
		mHeaderBar.setLeftButtonOnClickedListener(listener, -1);
	}
	
	  /**
	   * After super.parseResponse(), a blank resultCode is the success case; any other code shows
	   * resultMsg and keeps the form open so the user can send again.
	   */
	  private void parseSendAdResponse() {
	        super.parseResponse();
	        if (Utils.isBlankString(resultCode)) {
	        		DialogFactory.showToast(this, "申请成功，通过审核后您的广告会自动发布", Toast.LENGTH_SHORT).show();
	        		finish();
	    			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	        } else {
	        	DialogFactory.showToast(this, resultMsg, Toast.LENGTH_SHORT).show();
	        }
	    }

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.send_mini_ad);
		initView();
	}
	
	protected void saveAdContent() {
		
		mContent = mAdContent.getText().toString();
		// Fields are checked in order and the method stops at the first blank one, so only one
		// toast is shown.
		if (Utils.isBlankString(mContent)) {
			DialogFactory.showToast(this, "请填写您的广告内容", Toast.LENGTH_SHORT).show();
			return;
		} 
		
		contactInfo = mAdContactInfo.getText().toString();
		if(Utils.isBlankString(contactInfo)) {
			DialogFactory.showToast(this, "请填写您的联系方式", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The dialog is shown before the thread starts, and only the handler closes it.
		progressDialog = DialogFactory.showWaitDialog(this , "正在提交小广告信息，请稍候...");
		progressDialog.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
		        // Read without a null check, so a signed-in user must already be set before this
		        // screen is used.
		        PersonalInfoModel person = PersonalInfoModel.sPerson;
		        
				params = new ArrayList<>();
				params.add(new BasicNameValuePair("uid", person.getId()));
				params.add(new BasicNameValuePair("sessionId", person.getSessionId()));
				params.add(new BasicNameValuePair("mid", "0"));
				params.add(new BasicNameValuePair("mtype", "0"));
				params.add(new BasicNameValuePair("content", mContent));
				params.add(new BasicNameValuePair("mdn", contactInfo));
				// Province, city and city zone are always sent as empty strings; only lbs carries
				// location.
				params.add(new BasicNameValuePair("province", ""));
				params.add(new BasicNameValuePair("city", ""));
				params.add(new BasicNameValuePair("cityZone", ""));
				String lbs = person.getLbs();
				// A cached lbs that is blank or just a lone comma counts as missing, and a fresh
				// value is fetched from LBSUtils instead.
				if(Utils.isBlankString(lbs) || ",".equalsIgnoreCase(lbs)) {
					Log.i("CrazyAD", "lbs为空！");
					lbs = LBSUtils.getUserLbs(SendMiniAdActivity.this);
				}
				params.add(new BasicNameValuePair("lbs", lbs));
				// Blocking POST, so it runs on this worker thread; its result is handed to the
				// handler to update the UI.
				reqResult = HttpClientUtils.sendPostRequest("http://app.service.example/app/message_addMessage.do", params);
				sendHandlerMessage(handler, reqResult);
			}
			
		}).start();
	}


}
