/*
 * Fetches the member profile on a background thread and hands the reply back through mHandler.
 * personalInfoResponsed then merges the reply into the shared PersonalInfoModel and reports the
 * outcome to the listener. The sequence is requestPersonalInfoFromServer, then the handler
 * message, then personalInfoResponsed, then update, then onUpdated or onFailed. mPerson must carry
 * the id and session ID used to sign the request.
 */
package com.sollavo.crazyad.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.sollavo.crazyad.BaseHandler;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.SignVerifyHelper;
import com.sollavo.crazyad.utils.Utils;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class UpdatePersonalInfoHelper<T> {
    private T mParent ;
    private Context mContext = null;
    private UpdatePersonalInfoListener mListener=null;
    private PersonalInfoModel mPerson=null;

    /**
     * Carries the reply from the worker thread in the "reqResult" bundle key, and runs the parsing
     * in handleMessage instead of on the worker thread.
     */
    Handler mHandler = new BaseHandler<T>(mParent){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String reqResult = bundle.getString("reqResult");
            personalInfoResponsed(reqResult);
        }
    };

    public UpdatePersonalInfoHelper(T parent, Context context,
                                    PersonalInfoModel person, UpdatePersonalInfoListener listener) {
        mParent = parent;
        mContext = context;
        mListener = listener;
        mPerson=person;
    }

    /**
     * A blank reply, including a failed request that gives no text, counts as failure. Any
     * exception from parsing or update also ends in onFailed, so the listener always gets exactly
     * one callback.
     */
    private void personalInfoResponsed(String response) {
        if (Utils.isNotBlankString(response) == false) {
            mListener.onFailed();
            return;
        }

        try {
            PersonalInfoModel model = PersonalInfoModel.getModelFromJson(response);
            // update merges into PersonalInfoModel.sPerson, so the shared profile must already be
            // loaded before this reply arrives.
            PersonalInfoModel.update(mContext,model);
            mListener.onUpdated();
        } catch (JSONException e) {
            e.printStackTrace();
            mListener.onFailed();
        } catch (Exception e) {
            e.printStackTrace();
            mListener.onFailed();
        }
    }

    /**
     * 从服务器请求个人信息数据
     */
    public void requestPersonalInfoFromServer(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The signed string covers the request name, the member id and the session ID, in
                // that order, and it is sent as the single "a" parameter.
                String signParams = SignVerifyHelper.sign(new String[]{"MemberInfo.do",
                        mPerson.getId(),mPerson.getSessionId()});

                ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("a", signParams));

                String result = HttpClientUtils.sendPostRequest("https://app.adserver.example/app/MemberInfo.do", params);

                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("reqResult", result);
                message.setData(bundle);
                mHandler.sendMessage(message);
            }
        }).start();
    }

    public interface UpdatePersonalInfoListener {
        void onUpdated();

        void onFailed();
    }
}
