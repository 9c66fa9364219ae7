// Stand-in for the Baidu Map SDK (not served as a jar that runs here): a plain view that draws its BaiduMap on a blank ground; a tap clicks a marker or my location, a drag pans.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final BaiduMap mMap;
	private final int mTouchSlop;
	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mDragging;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mMap = new BaiduMap(this);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public BaiduMap getMap() {
		return mMap;
	}

	/** Nothing runs in the background here, so there is nothing to resume or pause. */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		mMap.clear();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFEDEAE2);
		mMap.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = event.getX();
			mDownY = mLastY = event.getY();
			mDragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > mTouchSlop) {
				mDragging = true;
				mMap.dragStart();
			}
			if (mDragging) {
				mMap.dragBy(event.getX() - mLastX, event.getY() - mLastY);
			}
			mLastX = event.getX();
			mLastY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mMap.dragEnd();
			} else {
				mMap.tap(event.getX(), event.getY());
			}
			return true;
		// In this stub, pinch zoom and other gestures are not handled here, unlike the Baidu SDK
		// map view.
		default:
			return super.onTouchEvent(event);
		}
	}
}
