/*
 * Shows a dialog for rating and commenting, prefilled with a star score, and hands the chosen
 * score and text to an OnCommentListener when OK is pressed. The dialog is shown from the
 * constructor, so creating the object is enough to display it.
 */
package com.sollavo.crazyad.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.Util;
import com.sollavo.crazyad.utils.Utils;

public class CommentCourierDialog {
    public AlertDialog ad;
    private EditText mComment;
    private OnCommentListener mOnCommentListener;
    private ScoreStar mStar;

    public CommentCourierDialog(final Context context, int score, OnCommentListener lis) {
        mOnCommentListener = lis;
        ad = new AlertDialog.Builder(context).create();
        // The dialog is shown before its window content is set, so the custom layout replaces the
        // one AlertDialog built.
        ad.show();
        Window window = ad.getWindow();
        window.setContentView(R.layout.comment_courier_dialog);
        WindowManager.LayoutParams p = window.getAttributes();
        // 对话框控制大小
        p.width = (int) (Utils.getScreenWidth(context) * .8);
        window.setAttributes(p);
        // AlertDialog's window can block the soft keyboard; clearing this flag lets the comment
        // field bring it up.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        mComment = (EditText) window.findViewById((R.id.coment));
        mStar = (ScoreStar) window.findViewById(R.id.star);
        mStar.setScore(score);

        ad.setCancelable(true);
        window.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideInputState(context, ad.getWindow().getDecorView().getWindowToken());
                // lis must be non-null, since it is called here without a check. Cancel hides the
                // keyboard and closes without calling it.
                mOnCommentListener.onComment(mStar.getScore(), mComment.getText().toString());
                ad.dismiss();
            }
        });
        window.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideInputState(context, ad.getWindow().getDecorView().getWindowToken());
                ad.dismiss();
            }
        });
    }

    public interface OnCommentListener {
        void onComment(int score, String comment);
    }
}
