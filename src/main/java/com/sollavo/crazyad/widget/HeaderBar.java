/*
 * Title bar that inflates the header_bar layout into itself and shows a title. The title comes
 * from the XML title attribute, or the app name if none is set. Both image buttons stay hidden
 * until a screen supplies a click listener for them.
 */
package com.sollavo.crazyad.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollavo.crazyad.R;

public class HeaderBar extends RelativeLayout {
	
	private LayoutInflater mInflater;
	
	private ImageButton leftBtn;
	
	private ImageButton rightBtn;

	public HeaderBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mInflater  = LayoutInflater.from(context);
		mInflater.inflate(R.layout.header_bar, this);
		
		//获取XML文件中设置的属性
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HeaderBar);
		String title = typedArray.getString(R.styleable.HeaderBar_title);
		if(title != null){
			TextView textView = (TextView)findViewById(R.id.title);
			textView.setText(title);
		}else{
			TextView textView = (TextView)findViewById(R.id.title);
			textView.setText(R.string.app_name);
		}
		
		leftBtn = (ImageButton)this.findViewById(R.id.left_btn);
		// Invisible rather than gone, so a hidden button still takes its space and the title keeps
		// its position.
		leftBtn.setVisibility(INVISIBLE);
		
		rightBtn = (ImageButton)this.findViewById(R.id.right_btn);
		rightBtn.setVisibility(INVISIBLE);
		
		typedArray.recycle();
		
		this.setBackgroundResource(R.color.theme_color);
	}

    /**
     * 设置左按钮的监听事件
     * @param listener
     */
    public void setLeftButtonOnClickedListener(View.OnClickListener listener, int resIcon){
        // A null listener leaves the button as it was, usually hidden. A resIcon of -1 keeps the
        // layout's icon, and any other value replaces it.
        if(listener != null){
            if(resIcon != -1){
                leftBtn.setImageResource(resIcon);
            }
            leftBtn.setVisibility(View.VISIBLE);
            leftBtn.setOnClickListener(listener);
        }
    }

    /**
     * 设置右按钮的监听事件
     * @param listener
     */
    public void setRightButtonOnClickedListener(View.OnClickListener listener, int resIcon){
        // Follows the same rules as the left button: a null listener changes nothing, and -1 keeps
        // the existing icon.
        if(listener != null){
            if(resIcon != -1){
                rightBtn.setImageResource(resIcon);
            }
            rightBtn.setVisibility(View.VISIBLE);
            rightBtn.setOnClickListener(listener);
        }
    }

    /**
     * 设置标题
     * @param title
     */
    public void setTitle(String title){
        // A null title is ignored and the current text stays.
        if(title != null){
            TextView textView = (TextView)findViewById(R.id.title);
            textView.setText(title);
        }
    }
}
