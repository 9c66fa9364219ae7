/*
 * Builds the app's dialogs and toasts: a single-choice list dialog, a low-balance notice with a
 * route to recharging, an indeterminate wait dialog and a toast. The list dialog, the toast and
 * the wait dialog are returned unshown, so callers must call show() themselves.
 */
package com.sollavo.crazyad.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.activity.RechargeActivity;
import com.sollavo.crazyad.common.MyAlertDialog;
import com.sollavo.crazyad.model.PersonalInfoModel;

public class DialogFactory {

    /**
     * Holds the most recent wait dialog; each showWaitDialog call replaces it.
     */
    private static ProgressDialog progressDialog;

    /**
     * 弹出普通按钮选择框
     */
    public static AlertDialog ToastSingleChoiceDialog(Context context, String title, int arrayResId,
            int checkedItem, DialogInterface.OnClickListener choiceListener, String positiveBtn,
            DialogInterface.OnClickListener positivelistener) {

        // arrayResId names an array resource for the items, and checkedItem is the preselected
        // index, with -1 for none.
        return new AlertDialog.Builder(context)
                .setTitle(title).setSingleChoiceItems(arrayResId,
                        checkedItem, choiceListener)
                .setPositiveButton(positiveBtn, positivelistener).create();
    }


    /**
     * 余额不足弹一次框
     */
    public static void showBalanceNotEnoughDialog(final Activity activity, PersonalInfoModel model) {
        final MyAlertDialog ad = new MyAlertDialog(activity, R.layout.alert_dialog);
        ad.setTitle("账户余额不足啦");
        // The cash and points figures are formatted through the price_cash and price_points string
        // resources, using the model's current values.
        ad.setMessage("您的账户余额：" + activity.getResources().getString(R.string.price_cash, model.getCurrentMoney())
                + "\n您的积分余额：" + activity.getResources().getString(R.string.price_points, model.getCurrentPoint())
                + "\n\n怎样赚钱：\n 1.点广告可获取更多现金或积分"
                + "\n 2.分享APP给好友可获得更多积分"
                + "\n 3.支付宝充值(活动期间，每满100元送10元)"
                + "\n 4.积分兑换现金");
        ad.setCancelable(true);
        ad.setPositiveButton("知道了", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ad.dismiss();
            }
        });
        ad.setNegativeButton("去充值", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens RechargeActivity with a slide-left transition; this handler leaves the
                // dialog open.
                Intent intent = new Intent();
                intent.setClass(activity, RechargeActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });
        ad.setNegativeButtonBackground(R.drawable.common_button_blue);
    }

    public static Toast showToast(Context context, String msg, int time) {
        return Toast.makeText(context, msg, time);
    }


    // 对话框
    public static ProgressDialog showWaitDialog(Activity activity, String msg) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(msg);
        // The dialog is indeterminate, with no progress value, and can be cancelled with the back
        // key.
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        return progressDialog;
    }
}
