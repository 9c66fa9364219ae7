/*
 * A ViewPager that takes every touch for itself and treats a short tap as a click. It intercepts
 * all events and stops its parent from intercepting on down and move. On release it either reports
 * a tap through OnSingleTouchListener or lets ViewPager handle the gesture as a swipe. downP holds
 * the press point and curP the latest point, both in this view's coordinates.
 */
package com.sollavo.crazyad.widget;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.sollavo.crazyad.utils.Utils;

public class ChildViewPager extends ViewPager {
    PointF downP = new PointF();
    PointF curP = new PointF();

    public interface OnSingleTouchListener {
        void onSingleTouch();
    }

    OnSingleTouchListener onSingleTouchListener;

    public ChildViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true sends every event, including the first down, to this pager's own
        // onTouchEvent instead of to its page views, so taps are detected here.
        return true;
    }
    /**
     * Half-width of the tap square, in pixels after conversion from 2 dip.
     */
    private static final int SINGLE_TOUCH_RADIUS = Utils.dipToPixel(2);

    private boolean isTouchedInRect(int rawDownX, int rawDownY, int currentX, int currentY) {
        Rect rect = new Rect(rawDownX - SINGLE_TOUCH_RADIUS,
                             rawDownY - SINGLE_TOUCH_RADIUS,
                             rawDownX + SINGLE_TOUCH_RADIUS,
                             rawDownY + SINGLE_TOUCH_RADIUS);
        // Rect.contains includes left and top but excludes right and bottom. With a radius of 4 px
        // and a press at (100, 50), a release at (103, 52) is a tap, while one at (104, 50) is
        // not.
        return rect.contains(currentX, currentY);
    }

    public void onSingleTouch() {
        if (onSingleTouchListener != null)
            onSingleTouchListener.onSingleTouch();
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        boolean result = true;
        curP.x = evt.getX();
        curP.y = evt.getY();

        if (evt.getAction() == MotionEvent.ACTION_DOWN) {
            //记录触摸屏时候坐标
            downP.x = evt.getX();
            downP.y = evt.getY();
            // 通知其父控件，现在进行的是本控件的操作，不允许拦截
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        if (evt.getAction() == MotionEvent.ACTION_MOVE) {
            // 通知其父控件，现在进行的是本控件的操作，不允许拦截
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        // On a tap the up event is not passed to ViewPager and the listener fires instead; any
        // other release goes to ViewPager so it can settle the page. Coordinates are truncated to
        // int before the test.
        if (evt.getAction() == MotionEvent.ACTION_UP) {
            if (isTouchedInRect((int) downP.x, (int) downP.y, (int) curP.x, (int) curP.y))
                onSingleTouch();
            else
                result = super.onTouchEvent(evt);
        }
        else
            result = super.onTouchEvent(evt);

        return result;
    }

    public void setOnSingleTouchListener(OnSingleTouchListener onSingleTouchListener) {
        this.onSingleTouchListener = onSingleTouchListener;
    }
}
