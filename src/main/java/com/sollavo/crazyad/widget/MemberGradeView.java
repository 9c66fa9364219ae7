/*
 * Text view that shows a member level as a badge icon followed by the label Lv.N. resetDisplayView
 * clears both.
 */
package com.sollavo.crazyad.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sollavo.crazyad.R;

/**
 * 用户会员等级视图
 *
 */
public class MemberGradeView extends TextView {

    private Context mContext;

    public MemberGradeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public void resetDisplayView(){
        this.setCompoundDrawables(null, null, null, null);
        this.setText("");
    }

    public void setGrade(int grade){
        // Grades 2 and 3 show silver and 4 and 5 show gold. Every other value, including 0, 1, 6
        // and above and negatives, keeps copper; for example setGrade(4) shows gold with Lv.4.
        int resId = R.drawable.grade_copper;
        switch (grade){
            case 2:
            case 3:
                resId = R.drawable.grade_silver;
                break;
            case 4:
            case 5:
                resId = R.drawable.grade_gold;
                break;
            default:
                break;
        }
        Drawable drawable = mContext.getResources().getDrawable(resId);
        // setCompoundDrawables draws the icon within its current bounds, so the bounds are set to
        // its intrinsic size before it is attached.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        this.setCompoundDrawables(drawable, null, null, null);
        this.setText("Lv."+grade);
    }
}
