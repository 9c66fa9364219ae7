/*
 * Sends a service reservation. Name and phone are prefilled from saved preferences, falling back
 * to the user's code for the phone, and the address comes from the stored location. On submit, the
 * phone and address must not be blank. The name and phone are saved for next time, then a worker
 * thread posts the request with push channel IDs and, when known, coordinates rounded to six
 * decimals. The handler closes the progress dialog and reports the result; on success the screen
 * leaves through onBackPressed.
 */
package com.sollavo.crazyad.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.sollavo.crazyad.BaseHandler;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.model.BaiduPushInfo;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.SharePreferenceUtil;
import com.sollavo.crazyad.utils.Utils;
import com.sollavo.crazyad.widget.HeaderBar;

import java.math.BigDecimal;

public class SendReserveActivity extends BaseActivity {

    private EditText mContactName;
    private EditText mContactPhone;
    private EditText mContactAddress;
    private EditText mContent;
    private Button mBtnSendAd;
    private HeaderBar mHeaderBar;

    private ProgressDialog progressDialog;

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.left_btn:
                    // Goes through onBackPressed so the header button and the back key share the
                    // same slide-down exit.
                    onBackPressed();
                    break;
                case R.id.send:
                    submit();
                    break;
                default:
                    break;
            }
        }
    };

    private void initView() {
        mContent = (EditText) findViewById(R.id.content);

        mContactName = (EditText) findViewById(R.id.contact);
        // Index 0 is the contact name and index 1 the phone, matching the array written in submit.
        String[] contactInfo = SharePreferenceUtil.getOrdersContactInfo(this);
        if (Utils.isNotBlankString(contactInfo[0])) {
            mContactName.setText(contactInfo[0]);
        }

        mContactPhone = (EditText) findViewById(R.id.contact_phone);
        if (Utils.isNotBlankString(contactInfo[1])) {
            mContactPhone.setText(contactInfo[1]);
        } else {
            // With no saved phone, the phone field is prefilled with the user's code.
            mContactPhone.setText(PersonalInfoModel.sPerson.getCode());
        }

        mContactAddress = (EditText) findViewById(R.id.address);
        // Prefilled with the address held by BaiduPushInfo; the user may edit it.
        mContactAddress.setText(BaiduPushInfo.getInstance().getMyAddress());

        mBtnSendAd = (Button) findViewById(R.id.send);
        mBtnSendAd.setOnClickListener(this.listener);

        mHeaderBar = (HeaderBar) findViewById(R.id.header_bar);
        mHeaderBar.setLeftButtonOnClickedListener(listener, -1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.send_reserve);
        initView();
    }

    protected void submit() {
        // Final so the worker thread's Runnable can capture these values.
        final String content = mContent.getText().toString();
        final String contactName = mContactName.getText().toString();
        final String contactPhone = mContactPhone.getText().toString();
        final String contactAddress = mContactAddress.getText().toString();

        // Only phone and address are required; content and contact name may be blank.
        if (Utils.isBlankString(contactPhone) || Utils.isBlankString(contactAddress)) {
            DialogFactory.showToast(this, "请填写您的地址和联系方式", Toast.LENGTH_SHORT).show();
            return;
        }
        // Saved before the request is sent, so the entered name and phone are kept even if sending
        // fails.
        SharePreferenceUtil.setOrdersContactInfo(this, new String[]{contactName, contactPhone});

        progressDialog = DialogFactory.showWaitDialog(this, "正在提交，请稍候...");
        progressDialog.show();
        new Thread(new Runnable() {

            @Override
            public void run() {
                BaiduPushInfo baiduPushInfo = BaiduPushInfo.getInstance();
                HttpClientUtils.MyHttpParams params = new HttpClientUtils.MyHttpParams().add("userName", PersonalInfoModel.sPerson.getCodeName())
                        .add("userId", PersonalInfoModel.sPerson.getId()).add("receivePhone", contactPhone).add("content", content)
                        .add("receiveAddr", contactAddress).add("u_channel_id", baiduPushInfo.getChannelId()).add("u_user_id",
                                baiduPushInfo.getUserId());
                /*
                 * 添加经度和纬度
                 */
                LatLng latLng = baiduPushInfo.getMyLatLng();
                // Coordinates are optional; without a location, userLon and userLat are simply
                // left out.
                if (latLng != null) {
                    BigDecimal b = new BigDecimal(latLng.longitude);
                    // Rounds half-up to six decimal places; for example, 116.4073963 becomes
                    // "116.407396".
                    String longitude = b.setScale(6, BigDecimal.ROUND_HALF_UP).toString();
                    b = new BigDecimal(latLng.latitude);
                    String latitude = b.setScale(6, BigDecimal.ROUND_HALF_UP).toString();
                    params.add("userLon", longitude).add("userLat", latitude);
                }
                reqResult = HttpClientUtils.sendPostRequest("http://app.service.example/app/express_callServe.do", params);
                sendHandlerMessage(handler, reqResult);
            }

        }).start();
    }

    /**
     * Although declared after submit, this field is initialised at construction, so it is set
     * before any button can be pressed.
     */
    Handler handler = new BaseHandler<SendReserveActivity>(this) {

        @Override
        public void handleMessage(Message msg) {
            // 关闭进度条
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog.dismiss();
            }
            // A blank reqResult from the worker thread shows the retry toast, and the form stays
            // filled in.
            reqResult = msg.getData().getString("reqResult");
            if (Utils.isBlankString(reqResult)) {
                DialogFactory.showToast(SendReserveActivity.this, "发送失败，请重试", Toast.LENGTH_LONG).show();
            } else {
                parseSendResponse();
            }
        }
    };

    private void parseSendResponse() {
        super.parseResponse();
        // A blank resultCode after parsing means the reservation went through; otherwise resultMsg
        // is shown.
        if (Utils.isBlankString(resultCode)) {
            DialogFactory.showToast(this, "预约已发布", Toast.LENGTH_SHORT).show();
            onBackPressed();
        } else {
            DialogFactory.showToast(this, resultMsg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Both finish paths use this slide-down exit animation instead of the default one.
        finish();
        overridePendingTransition(R.anim.do_not_slid, R.anim.slide_down);
    }
}
