/*
 * Round badge that draws a count as a shadowed border circle, a filled inner circle and centred
 * text. setNum formats the text and asks for a redraw. onDraw rebuilds every size from the current
 * view size through preparePainter, so the badge follows the view's width and height.
 */
package com.sollavo.crazyad.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.sollavo.crazyad.utils.DisplayUtil;

/**
 * 数字泡泡View，消息记数等功能实现
 * 
 */
public class NumBubbleTextView extends View {

	private Paint backgroundPaint;
	private Paint borderPaint;
	private Paint fontPaint;
	
	private float radius;
	
	private float cx;
	private float cy;
	private String text = "";
	private int borderColor = Color.WHITE;
	private int backgroundColor = Color.RED;
	private int fontColor = Color.WHITE;
	private int fontSize;
	private int borderSize;
	private int maxNum = 99;//the max num showed on the view
	private boolean isMaxNumState = false;//whether the num exceeds maxNum
	private int shadowRadius;
	private int shadowColor = Color.LTGRAY;
	private Context context;
	
	private PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
            | Paint.FILTER_BITMAP_FLAG);
	
	private Rect targetRect = new Rect();
	
	
	public NumBubbleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPainter(context);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initPainter(Context context) {
		//使用软件绘制图层
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		backgroundPaint = new Paint();
		borderPaint = new Paint();
		fontPaint = new Paint();
		fontPaint.setTextAlign(Paint.Align.CENTER);
		
		fontSize = DisplayUtil.dip2px(context, 11);
		borderSize = DisplayUtil.dip2px(context, 2);
		shadowRadius = DisplayUtil.dip2px(context, 1);
	}
	
	private void preparePainter() {
		int width = getWidth();
		int height = getHeight();
		
		cx = width / 2;
		cy = height / 2;
		// The radius fits the smaller dimension. Centre and radius then shrink by half the shadow
		// radius so the offset shadow stays inside the view.
		radius = cx > cy?cy:cx;
		
		//calculate the shadowRadius and reserved it
		radius -= (shadowRadius / 2);
		cx -= (shadowRadius / 2);
		cy -= (shadowRadius / 2);
		
		//设置阴影
		borderPaint.setShadowLayer(shadowRadius / 2, shadowRadius, shadowRadius, shadowColor);
		
		backgroundPaint.setColor(backgroundColor);
		borderPaint.setColor(borderColor);
		fontPaint.setColor(fontColor);
		
		// Example: a 40 px view at 1x density gives radius 20, since the halved shadow radius of 1
		// is 0 in integer division. maxSize is 24 - 2 = 22, fontSize 11 fits, so 11 is used, and a
		// capped count cuts a quarter by integer division, giving 9.
		int maxSize = (int)(radius * 1.2f - borderSize);
		//自适应字体大小
		if(fontSize <= maxSize){
			maxSize = fontSize;
		}
		
		if(fontSize < maxSize){
			maxSize = fontSize;
		}else if(isMaxNumState){
			maxSize = maxSize - maxSize / 4;
		}
		fontPaint.setTextSize(maxSize);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		preparePainter();
		
		canvas.setDrawFilter(pfd);
		
		canvas.drawCircle(cx, cy, radius, borderPaint);
		canvas.drawCircle(cx, cy, radius - borderSize, backgroundPaint);
		
		//在这个Rect内进行文本显示
		targetRect.set(borderSize - shadowRadius / 2, borderSize - shadowRadius / 2, getWidth() - borderSize - shadowRadius / 2, getHeight() - borderSize - shadowRadius / 2);
		
		Paint.FontMetricsInt fontMetrics = fontPaint.getFontMetricsInt();
		// Centres the text block vertically in targetRect: top plus half the spare height, minus
		// fontMetrics.top, which is negative.
		int baseline = targetRect.top + (targetRect.bottom - targetRect.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
		canvas.drawText(text, targetRect.centerX(), baseline, fontPaint);
	}
	
	/**
	 * Stores the colour for the next draw only; the platform background stays unchanged and no
	 * redraw is requested.
	 */
	@Override
	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}
	
	public void setNum(int num){
		// Counts above 99 show as "99+" and set the flag that shrinks the font.
		if(num > maxNum){
			text = String.valueOf(maxNum) + "+";
			isMaxNumState = true;
		}else{
			text = String.valueOf(num);
			isMaxNumState = false;
		}
		
		invalidate();
	}
	
	/**
	 * Like setTextSize, this takes effect only at the next draw, since neither setter asks for
	 * one.
	 */
	public void setShadowColor(int color){
		shadowColor = color;
	}
	
	public void setTextSize(int size){
		fontSize = DisplayUtil.sp2px(context, size);
	}
}
