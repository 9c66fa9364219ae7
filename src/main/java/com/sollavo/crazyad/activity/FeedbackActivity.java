/*
 * Lets the user send feedback text together with optional contact details. The send button calls
 * saveAdvice, which rejects blank feedback, shows a wait dialog and posts on a background thread.
 * handler receives the raw response on the main thread, closes the dialog and passes a non-blank
 * body to parseFeedBackResponse. That method treats a blank result code as success: it thanks the
 * user and closes the screen, and otherwise shows the server's message.
 */
package com.sollavo.crazyad.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.SignVerifyHelper;
import com.sollavo.crazyad.utils.Utils;
import com.sollavo.crazyad.widget.HeaderBar;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * The suppressed lint warning concerns the anonymous Handler below, which holds a reference to
 * this activity.
 */
@SuppressLint("HandlerLeak")
public class FeedbackActivity extends BaseActivity {

	private EditText adviceEt;
	private EditText contactInfoEt;
	private Button sendAdviceBt;
	/**
	 * advice and contactInfo are captured on the main thread in saveAdvice and read later by the
	 * worker thread that builds the signed request.
	 */
	private String advice;
	private String contactInfo;
	private ProgressDialog progressDialog;
	private HeaderBar mHeaderBar;

	/**
	 * One listener serves both the send button and the header's back button, which are told apart
	 * by view id.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_feedback_send_advice:
				saveAdvice();
				break;
			case R.id.left_btn:
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				break;
			}
		}
	};
	
	private void initView(){
		adviceEt = (EditText)this.findViewById(R.id.et_feedback_advice);
		contactInfoEt = (EditText)this.findViewById(R.id.et_feedback_contact_info);
		sendAdviceBt = (Button)this.findViewById(R.id.bt_feedback_send_advice);
		sendAdviceBt.setOnClickListener(listener);
		
		mHeaderBar = (HeaderBar) findViewById(R.id.header_bar);
		mHeaderBar.setLeftButtonOnClickedListener(listener, -1);
	}
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			reqResult = msg.getData().getString("reqResult");
			// The dialog is closed before any toast appears, on both the failure and the success
			// paths.
			if(progressDialog != null){
				progressDialog.cancel();
				progressDialog.dismiss();
			}
			
			if(Utils.isBlankString(reqResult)){
				DialogFactory.showToast(
						FeedbackActivity.this,
						"很遗憾，意见反馈失败...",
						Toast.LENGTH_LONG).show();
			}else{
				parseFeedBackResponse();
			}
			
		}
	};
	private void parseFeedBackResponse(){
		super.parseResponse();
		// The blank-code test is the reverse of an error check: no resultCode from the inherited
		// parseResponse means the feedback was accepted, and resultMsg is shown otherwise.
		if(Utils.isBlankString(resultCode)){
			DialogFactory.showToast(FeedbackActivity.this, "反馈成功，非常感谢您的反馈", Toast.LENGTH_SHORT).show();
			FeedbackActivity.this.finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}else{
			DialogFactory.showToast(FeedbackActivity.this, resultMsg, Toast.LENGTH_SHORT).show();
		}
	}
	
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);   
        setContentView(R.layout.advice_feedback);
        initView();
    }
    
    protected void saveAdvice(){
    	advice = adviceEt.getText().toString();
    	// Only the feedback text is required; the contact field may be empty and is sent as it is.
    	if(Utils.isBlankString(advice)){
    		DialogFactory.showToast(FeedbackActivity.this, "请填写您的意见或建议", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	contactInfo = contactInfoEt.getText().toString();
    	// The dialog stays open until handler closes it, which happens on every response,
    	// including a blank one.
    	progressDialog = DialogFactory.showWaitDialog(this,"正在提交反馈信息，请稍候...");
    	progressDialog.show();
    	new Thread(new Runnable() {
			@Override
			public void run() {
				// PersonalInfoModel.sPerson must be set, because its id and session id are part of
				// the signed values.
				PersonalInfoModel person = PersonalInfoModel.sPerson;
			
				// All request fields travel signed in the single "a" parameter
				String[] signParams = new String[5];
				signParams[0] = "UserFeedback.do";
				signParams[1] = person.getId();
				signParams[2] = advice;
				signParams[3] = contactInfo;
				signParams[4] = person.getSessionId();
				String sign = SignVerifyHelper.sign(signParams);
				
				// The inherited params list is rebuilt on every send, so it carries only the
				// single signed value.
				params = new ArrayList<>();
				params.add(new BasicNameValuePair("a",sign));
				
				reqResult = HttpClientUtils.sendPostRequest("http://app.adserver.example/app/UserFeedback.do", params);
				sendHandlerMessage(handler, reqResult);
			}
		}).start();
    }
}
