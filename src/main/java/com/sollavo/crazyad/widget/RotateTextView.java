/*
 * Draws a TextView's text rotated by the degree attribute around the point given by the x and y
 * attributes.
 */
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
		// All default to 0, which draws unrotated.
		centerX = a.getFloat(R.styleable.RotateTextView_x, 0);
		centerY = a.getFloat(R.styleable.RotateTextView_y, 0);
		angle = a.getFloat(R.styleable.RotateTextView_degree, 0);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Rotating before super.onDraw turns everything TextView draws; the pivot is in the view's
		// own pixel coordinates.
		canvas.rotate(angle, centerX, centerY);
		super.onDraw(canvas);
	}
}
