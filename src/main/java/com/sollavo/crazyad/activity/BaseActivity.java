/*
 * Base class for the app's activities. It registers each instance with CrazyAdApplication on
 * create and removes it on destroy, records the resumed one as sTopActivity, passes pause and
 * resume to the analytics agent, and gives back and forward navigation slide animations. It also
 * holds shared request state: a subclass stores a raw reply in reqResult and calls parseResponse
 * to fill result, codeInfo, resultCode and resultMsg. The static send helpers pass reply text to a
 * Handler under the "reqResult" key.
 */
package com.sollavo.crazyad.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.sollavo.crazyad.CrazyAdApplication;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.Util;
import com.sollavo.crazyad.utils.RegUtils;
import com.sollavo.crazyad.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity implements View.OnClickListener {

    public String reqResult;
    public String resultCode;
    public JSONObject result;
    public JSONObject codeInfo;
    public String resultMsg;
    public CrazyAdApplication application;
    public List<BasicNameValuePair> params;
    /**
     * Static and shared by all activities; each send helper overwrites bundle and message.
     */
    public static Bundle bundle;
    public static Message message;
    /**
     * Only the first setRequestedOrientation call on an instance takes effect; later calls are
     * ignored.
     */
    private boolean mScreenOrientationCalled = false;

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (CrazyAdApplication)getApplicationContext();
        application.pushActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        application.popActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Hides the soft keyboard tied to this window whenever the activity leaves the foreground.
        Util.hideInputState(this, getWindow().getDecorView().getWindowToken());
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        CrazyAdApplication.sTopActivity = this;
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        if(!mScreenOrientationCalled) {
            super.setRequestedOrientation(requestedOrientation);
            mScreenOrientationCalled = true;
        }
    }

    /**
     * Starts cls with optional extras; the slide-left animation is the opposite of the slide-right
     * one used on back.
     */
    public void startActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    public void startActivityForResult(Class<?> cls, Bundle bundle, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    public void showToast(Context context,
                          String text,
                          int duration) {
        Toast.makeText(context, text, duration).show();
    }

    @Override
    public void onClick(View v) {

    }

    public static void sendHanderMessage(Handler handler, String reqResult) {
        message = new Message();
        bundle = new Bundle();
        bundle.putString("reqResult", reqResult);
        message.setData(bundle);
        handler.sendMessage(message);

    }
    
    public static void sendHanderMessage(Handler handler, String reqResult, int messageId) {
        message = new Message();
        bundle = new Bundle();
        bundle.putString("reqResult", reqResult);
        message.what = messageId;
        message.setData(bundle);
        handler.sendMessage(message);

    }

    /**
     * Expects a reply shaped like {"result":{"resultCode":…,"message":…}}. Bad JSON or a missing
     * "result" or "resultCode" keeps both defaults. Because resultCode is read before message, a
     * reply with a code but no message keeps the code and the default message.
     */
    public void parseResponse() {
        // a reply without a readable resultCode is a failure, not the last call's code
        resultCode = "-1";
        resultMsg = "服务器返回数据异常";
        try {
            result = new JSONObject(reqResult);
            codeInfo = result.getJSONObject("result");
            resultCode = codeInfo.getString("resultCode");
            resultMsg = codeInfo.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    protected void sendHandlerMessage(Handler handler, String reqResult) {
        message = new Message();
        bundle = new Bundle();
        bundle.putString("reqResult", reqResult);
        message.setData(bundle);
        handler.sendMessage(message);

    }

    /**
     * Returns true when the login parameters are invalid.
     */
    public boolean checkLoginParams(String userName, String passWord) {
        if(Utils.isBlankString(userName)) {
            return true;
        }
        if(Utils.isBlankString(passWord)) {
            return true;
        }
        if(!RegUtils.isCellphone(userName)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true as soon as any network the system reports is in the CONNECTED state; a null
     * array counts as offline.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = cm.getAllNetworkInfo();
        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }
}
