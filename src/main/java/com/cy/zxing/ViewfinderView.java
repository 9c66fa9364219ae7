/*
 * The decode thread feeds candidate points in through foundPossibleResultPoint while the UI thread
 * draws, so the shared list is guarded by its own lock and the decode side repaints with
 * postInvalidate. ScanQRActivity calls setPreviewSize once the camera is open, drawViewfinder at
 * the start of each scan and drawResult on a hit. While scanning, onDraw re-posts itself to move
 * the line.
 */
package com.cy.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.sollavo.crazyad.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawn over the camera preview: a dim mask around the square scan frame, a scan line moving down
 * the frame, the points the decoder has found so far and the hint below the frame. After a hit the
 * mask darkens and the line stops.
 */
public class ViewfinderView extends View implements ResultPointCallback {
    /**
     * Redraw period of the scan line while scanning.
     */
    private static final long ANIMATION_DELAY = 20L;
    /**
     * Pixels the line moves down per frame.
     */
    private static final int LINE_STEP = 6;
    /**
     * Only the newest points are kept; the oldest is dropped past this count.
     */
    private static final int MAX_POINTS = 20;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mFrame = new Rect();
    private final Drawable mScanLine;
    /** Found points in view coordinates; the decode thread adds them. */
    private final List<float[]> mPoints = new ArrayList<float[]>();
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mLineTop;
    private boolean mResult;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScanLine = getResources().getDrawable(R.drawable.qrcode_scan_line);
        // 14 scaled pixels, converted with scaledDensity so the text follows the user's font size.
        mPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** The size of the camera's frames, which come in landscape and show turned a quarter clockwise. */
    void setPreviewSize(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    /** Back to scanning: no points, the moving line. */
    void drawViewfinder() {
        synchronized (mPoints) {
            // Locked because the decode thread may be adding a point at the same moment.
            mPoints.clear();
        }
        mResult = false;
        invalidate();
    }

    /** Shows a hit: the darker mask and the points, no line. */
    void drawResult() {
        mResult = true;
        invalidate();
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        // Until setPreviewSize supplies a frame size there is nothing to scale by, so early points
        // are dropped.
        if (mPreviewWidth == 0) {
            return;
        }
        // A frame point (x, y) turned a quarter clockwise lands at (height - y, x).
        float x = (mPreviewHeight - point.getY()) * getWidth() / mPreviewHeight;
        float y = point.getX() * getHeight() / mPreviewWidth;
        synchronized (mPoints) {
            mPoints.add(new float[] { x, y });
            if (mPoints.size() > MAX_POINTS) {
                mPoints.remove(0);
            }
        }
        // postInvalidate and not invalidate, because this runs on the decode thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Example: a 1080x1920 view gives side 675 and a frame of (202, 622, 877, 1297); it is
        // recomputed on every draw so it follows size changes.
        int side = Math.min(width, height) * 5 / 8;
        mFrame.set((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);

        // After a hit the whole mask switches to the result colour.
        mPaint.setColor(getResources().getColor(mResult ? R.color.result_view : R.color.viewfinder_mask));
        // Four bands cover everything outside the frame: above it, left of it, right of it and
        // below it.
        canvas.drawRect(0, 0, width, mFrame.top, mPaint);
        canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mPaint);
        canvas.drawRect(mFrame.right, mFrame.top, width, mFrame.bottom, mPaint);
        canvas.drawRect(0, mFrame.bottom, width, height, mPaint);

        mPaint.setColor(getResources().getColor(R.color.possible_result_points));
        synchronized (mPoints) {
            for (float[] p : mPoints) {
                canvas.drawCircle(p[0], p[1], 6, mPaint);
            }
        }
        mPaint.setColor(getResources().getColor(R.color.white));
        // Centred horizontally by Align.CENTER, with the baseline two text heights below the
        // frame.
        canvas.drawText(getResources().getString(R.string.scan_text), width / 2, mFrame.bottom + 2 * mPaint.getTextSize(), mPaint);

        if (!mResult) {
            int lineHeight = mScanLine.getIntrinsicHeight();
            // The line starts again at the top when it is outside the frame or its bottom would
            // pass the frame's bottom edge.
            if (mLineTop < mFrame.top || mLineTop + lineHeight > mFrame.bottom) {
                mLineTop = mFrame.top;
            }
            mScanLine.setBounds(mFrame.left, mLineTop, mFrame.right, mLineTop + lineHeight);
            mScanLine.draw(canvas);
            mLineTop += LINE_STEP;
            // Only the frame area is redrawn; once mResult is set this is no longer posted, so the
            // line stops.
            postInvalidateDelayed(ANIMATION_DELAY, mFrame.left, mFrame.top, mFrame.right, mFrame.bottom);
        }
    }
}
