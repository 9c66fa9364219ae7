package com.sollavo.crazyad.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sollavo.crazyad.R;

/**
 * 带角度的TextView
 */
public class RotateTextView extends TextView {

	private float angle, centerX, centerY;

	public RotateTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.RotateTextView);
		// Indexes 0, 1, 2 must match the styleable's attribute order. All default to 0, which
		// draws unrotated.
		centerX = a.getFloat(0, 0);
		centerY = a.getFloat(1, 0);
		angle = a.getFloat(2, 0);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Rotating before super.onDraw makes the text itself draw rotated, by angle degrees about
		// (centerX, centerY) in view pixels.
		canvas.rotate(angle, centerX, centerY);
		super.onDraw(canvas);
	}
}
