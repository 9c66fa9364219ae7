/*
 * Publishes an offer with an optional picture, a description, contact details, an effective date
 * and a price. The picture comes from a lazily created ChoosePicUtil, which also receives
 * onActivityResult and onDestroy. On submit, UploadUtil sends the image file and the form fields
 * together. It reports back through the handler with message codes: 0 sets the progress maximum, 1
 * updates the progress text and 2 ends the upload. The date field opens a picker, and a shared
 * click/focus listener makes sure only one picker is open at a time.
 */
package com.sollavo.crazyad.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.sollavo.crazyad.BaseHandler;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.utils.ChoosePicUtil;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.UploadUtil;
import com.sollavo.crazyad.utils.Utils;
import com.sollavo.crazyad.widget.HeaderBar;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * 发布私人定制
 */
public class SendPrivateCustomizedActivity extends BaseActivity {

    private FrameLayout mPicContainer;
    private ImageView mPic;
    private EditText mContent;
    private EditText mContactInfo;
    private EditText mEffectiveDate;
    private EditText mPrice;
    private Button mBtnSendAd;
    private HeaderBar mHeaderBar;

    /**
     * Stays null until the picture container is first tapped; submit then sends a null file, and
     * lifecycle forwarding is skipped.
     */
    private ChoosePicUtil<SendPrivateCustomizedActivity> mChoosePicUtil;
    private ProgressDialog progressDialog;

    /**
     * Dispatches header back, picture tap and send by view id.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.left_btn:
                SendPrivateCustomizedActivity.this.finish();
                SendPrivateCustomizedActivity.this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                break;
            case R.id.pic_container:
                showChoosePicDialog();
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
        mPicContainer = (FrameLayout) findViewById(R.id.pic_container);
        mPicContainer.setOnClickListener(listener);
        mPic = (ImageView) findViewById(R.id.pic);

        mContent = (EditText) findViewById(R.id.content);
        mContactInfo = (EditText) findViewById(R.id.contact_info);
        mEffectiveDate = (EditText) findViewById(R.id.date);

        mEffectiveDate = (EditText) findViewById(R.id.date);
        // TYPE_NULL keeps the soft keyboard from opening, so the date can only be set through the
        // picker.
        mEffectiveDate.setInputType(InputType.TYPE_NULL);
        // This local variable shadows the listener field, which is why the calls below use
        // this.listener to reach the field.
        DialogClickFocusListener listener = new DialogClickFocusListener() {
            @Override
            public void handleAsClick() {
                // Passes itself as the dialog's dismiss listener, so closing the picker clears the
                // guard flag.
                showDateSelectDialog(this);
            }
        };
        mEffectiveDate.setOnClickListener(listener);
        mEffectiveDate.setOnFocusChangeListener(listener);

        mPrice = (EditText) findViewById(R.id.price);
        mBtnSendAd = (Button) findViewById(R.id.send);
        mBtnSendAd.setOnClickListener(this.listener);

        mHeaderBar = (HeaderBar) findViewById(R.id.header_bar);
        mHeaderBar.setLeftButtonOnClickedListener(this.listener, -1);
    }

    private void showChoosePicDialog() {
        if (mChoosePicUtil == null) {
            // Built once and reused for later picks, so the chosen result file stays with this
            // instance.
            mChoosePicUtil = new ChoosePicUtil<SendPrivateCustomizedActivity>(this, this, 3, 2, 600, 400);
        }
        mChoosePicUtil.showChoosePicDialog("选择描述图片");
    }

    private void showDateSelectDialog(DialogInterface.OnDismissListener listener) {
        // Uses the GMT+8 zone to fill the picker's initial year, month and day with the current
        // date.
        Time time = new Time("GMT+8");
        time.setToNow();
        AlertDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based, hence the +1. Parts are not zero-padded, so month
                // index 2 and day 5 produce "…-3-5".
                mEffectiveDate.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
            }
        }, time.year, time.month, time.monthDay);

        dialog.setOnDismissListener(listener);
        dialog.show();
    }

    private void updateImageView(ImageView view, Bitmap bmp) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Width is the screen width minus 10dp, and height keeps the bitmap's aspect ratio. For
        // example, a width of 700px and a 600x400 bitmap give 700 * 0.6667 ≈ 466px.
        params.width = Utils.getScreenWidth(this) - Utils.dipToPixel(10);
        params.height = (int) (params.width * ((float) bmp.getHeight() / bmp.getWidth()));
        view.setLayoutParams(params);

        view.setImageBitmap(bmp);
        // The image view becomes visible once a picture is available.
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives UploadUtil's messages. For code 0, arg1 becomes the progress maximum; for code 1,
     * arg1 is the progress so far; for code 2, arg1 equal to 1 means success and any other value
     * means failure.
     */
    private Handler handler = new BaseHandler<SendPrivateCustomizedActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0: // 上传文件开始
                progressDialog.setMax(msg.arg1); // max
                break;
            case 1: // 更新上传进度
                updateProgress(msg.arg1);
                break;
            case 2: // 上传文件结束
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.dismiss();
                }
                // On success, the temporary image from the chooser is deleted before the screen
                // closes.
                if (1 == msg.arg1) {
                    mChoosePicUtil.deleteResultImageFile();
                    DialogFactory.showToast(SendPrivateCustomizedActivity.this, "申请成功，通过审核后您申请的私人定制会自动发布", Toast.LENGTH_SHORT).show();
                    finish();
                    overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                } else {
                    DialogFactory.showToast(SendPrivateCustomizedActivity.this, "上传失败，请稍后再试", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
            }
            super.handleMessage(msg);
        }
    };

    private void updateProgress(int progress) {
        float percentage = 0;
        String percentStr = "0";
        // Guards against dividing by a zero maximum; until both values are positive, the text
        // stays at 0%. For example, 512 of 2048 gives 25.00.
        if (progressDialog.getMax() > 0 && progress > 0) {
            percentage = (((float) progress / (float) progressDialog.getMax())) * 100;
            DecimalFormat decimalFormat = new DecimalFormat("##0.00");// 格式化小数
            percentStr = decimalFormat.format(percentage);
        }
        progressDialog.setMessage("正在提交(" + percentStr + "%)，请稍候...");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The chooser returns a bitmap only for results it handled; other results fall through to
        // the super call.
        if (mChoosePicUtil != null) {
            Bitmap bmp = mChoosePicUtil.onActivityResult(requestCode, resultCode, data);
            if (bmp != null) {
                updateImageView(mPic, bmp);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.send_private_customized);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the chooser release its own resources; skipped if it was never created.
        if (mChoosePicUtil != null) {
            mChoosePicUtil.onDestroy();
        }
    }

    protected void submit() {
        String content = mContent.getText().toString();
        String contactInfo = mContactInfo.getText().toString();
        String effectiveDate = mEffectiveDate.getText().toString();
        String price = mPrice.getText().toString();

        // All four text fields are required, but a picture is not.
        if (Utils.isBlankString(content) || Utils.isBlankString(contactInfo) || Utils.isBlankString(effectiveDate)
                || Utils.isBlankString(price)) {
            DialogFactory.showToast(this, "请填写完整的信息", Toast.LENGTH_SHORT).show();
            return;
        }

        /*
         * 上传字段：imgFile、uid、sessionId、code、content、price、effectTime、contact
         */
        progressDialog = DialogFactory.showWaitDialog(this, "正在提交(0%)，请稍候...");
        // 设置取消监听
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Runs whenever the dialog is cancelled, whether by the user or by the handler's
            // cancel() when the upload ends, and stops the upload through the same UploadUtil
            // instance.
            @Override
            public void onCancel(DialogInterface dialog) {
                UploadUtil.getInstance(handler).cancelUpload();
            }
        });
        progressDialog.show();

        // The instance is obtained with this activity's handler, which is where the 0/1/2 progress
        // messages go.
        UploadUtil uploadUtil = UploadUtil.getInstance(handler);
        PersonalInfoModel person = PersonalInfoModel.sPerson;

        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", person.getId());
        params.put("sessionId", person.getSessionId());
        params.put("code", person.getCode());
        params.put("content", content);
        params.put("price", price);
        params.put("effectTime", effectiveDate);
        params.put("contact", contactInfo);
        // The file goes under the "imgFile" field along with the params map; a null file is passed
        // when the chooser was never opened.
        uploadUtil.uploadFile(mChoosePicUtil == null ? null : mChoosePicUtil.getResultImageFile(), 0, "imgFile", "http://app.service.example/app/APPaddPersonalTailor.do", params, null);
    }

    /**
     * 点击和获得焦点都可能弹出对话框，为防止连续弹两次对话框，将click和focus的消息统一处理，
     * 对话框关闭后才允许再次弹出
     */
    abstract class DialogClickFocusListener implements DialogInterface.OnDismissListener, View.OnClickListener,
            View.OnFocusChangeListener {

        /**
         * True while a picker opened by this listener is showing; onDismiss resets it.
         */
        private boolean mHandled = false;

        public abstract void handleAsClick();

        @Override
        public void onClick(View v) {
            // A tap on an unfocused field can fire both focus and click, and this flag makes only
            // the first of them open the picker.
            if (!mHandled) {
                handleAsClick();
                mHandled = true;
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            mHandled = false;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only gaining focus opens the picker; losing focus does nothing.
            if (hasFocus && !mHandled) {
                handleAsClick();
                mHandled = true;
            }
        }
    }
}
