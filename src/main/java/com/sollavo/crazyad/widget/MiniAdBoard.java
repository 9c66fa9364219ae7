/*
 * Lets the user long-press a child ad and drag it around the board. A long press on a child added
 * through addView takes an enlarged bitmap of it, shows that bitmap in a separate window and hides
 * the child. Touch events the board sees on their way to its children then move that window. On
 * release the child is placed again at the clamped drop point, the preview window is removed and
 * its bitmap recycled. DragObject holds the state these steps share, and ACTION_DOWN must reach
 * the board before a long press so its touch fields are filled.
 */
package com.sollavo.crazyad.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.utils.Utils;

public class MiniAdBoard extends FrameLayout{

	public static final int PADDING = Utils.dipToPixel(10);
	public static final int DISTANCE = Utils.dipToPixel(30);
	
	/**
	 * Fixed size given to a child when it is dropped, read from dimension resources in the
	 * constructor.
	 */
	private int miniAdWidth;
	private int miniAdHeight;
	
	private DragObject mDragObj;
	private WindowManager windowManager;
	private WindowManager.LayoutParams windowParams;
	
	/**
	 * The preview bitmap is 10 percent larger than the pressed view, and prepareDrag shifts the
	 * grab point by half the extra size so the copy stays centred over the original.
	 */
	private float mDragPreviewScaleRatio = 1.1f;
	
	/**
	 * x and y hold the latest ACTION_DOWN point in board coordinates, dragOffset holds the gap
	 * from those to screen coordinates, dragPoint holds the grab point inside the enlarged
	 * preview, and the origin margins hold the child's margins before the drag.
	 */
	private class DragObject
	{
		//checkout relevant position info about dragging mini ad
		View dragItemView;
		ImageView dragPreview;
		int x;
		int y;
		int dragPointX;
		int dragPointY;
		int dragOffsetX;
		int dragOffsetY;
		int originLeftMargin;
		int originTopMargin;
	}
	
	public MiniAdBoard(Context context, AttributeSet set)
	{
		super(context, set);
		Resources resource = context.getResources();
		miniAdWidth = (int) resource.getDimension(R.dimen.mini_ad_width);
		miniAdHeight = (int)resource.getDimension(R.dimen.mini_ad_height);
	}

	/** 设置该方法重在每个FrameLayout中的Item添加事件监听 */
	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		// A child that already has a parent is ignored entirely: it is neither added nor given the
		// long-press listener.
		if(child.getParent() == null){
    		super.addView(child, params);
    		child.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					prepareDrag(v);
					// Returning false leaves the long press unconsumed.
					return false;
				}
            });
    	}
	}
	
	/** 拖拽复原 */
	protected void dropEnd() {
		// Runs after a drop or a cancel: it shows the hidden child again, takes the preview window
		// down and recycles its bitmap.
		if(mDragObj.dragItemView != null)
			mDragObj.dragItemView.setVisibility(View.VISIBLE);
		windowManager.removeView(mDragObj.dragPreview);
		BitmapDrawable dra = (BitmapDrawable) mDragObj.dragPreview.getDrawable();
		if(dra != null){
			Bitmap bitmap = dra.getBitmap();
			if(!bitmap.isRecycled())
				bitmap.recycle();
		}
		
		// Clearing the preview is what stops onInterceptTouchEvent from treating later events as
		// drag events.
		mDragObj.dragPreview = null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		
		// Every new gesture records its start point; raw minus local coordinates gives the board's
		// offset on screen, which later turns board points into window positions.
		if(action == MotionEvent.ACTION_DOWN){
			if(mDragObj == null)
				mDragObj = new DragObject();
			
			mDragObj.x = (int) ev.getX();
			mDragObj.y = (int) ev.getY();
			
			mDragObj.dragOffsetX = (int) (ev.getRawX() - mDragObj.x);
            mDragObj.dragOffsetY = (int) (ev.getRawY() - mDragObj.y);
		}
		
		// Events are routed to drag and drop only while a preview window exists.
		if(mDragObj.dragPreview != null){
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				break;
			
			case MotionEvent.ACTION_UP:
				onDrop(x, y);
				break;

			case MotionEvent.ACTION_CANCEL:
				dropEnd();
				break;
				
			case MotionEvent.ACTION_MOVE:
				onDrag(x, y);
				break;

			default:
				break;
			}
		}
		
		// The board never intercepts on its own, so children still get their touches and clicks.
		return super.onInterceptTouchEvent(ev);
	}

	/** drag here! */
	private void onDrag(int x, int y) {
		// Same formula as startDrag, using the current finger point instead of the down point.
		windowParams.x = (x - mDragObj.dragPointX) + mDragObj.dragOffsetX;
		windowParams.y = (y - mDragObj.dragPointY) + mDragObj.dragOffsetY;
		windowManager.updateViewLayout(mDragObj.dragPreview, windowParams);
	}

	/** 放置该小广告的核心正在与位置
	 * 点击小广告时父级FrameLayout获得这个ACTION_UP点击
	 * 事件，然后将小广告处理，移动到另一个位置，从而实现
	 * 各种布局拖动
	 * */
	private void onDrop(int x, int y) {
		// The dropped child always gets the fixed mini ad size anchored at the top-left, whatever
		// its layout params were before.
		LayoutParams params = new FrameLayout.LayoutParams(miniAdWidth, miniAdHeight, Gravity.TOP | Gravity.LEFT);
		int[] margins = pointToMargin(x,y);//因为FrameLayout要保持原来的只是FrameLayout的Top | Left不变，Margin肯定会改变
		
		params.leftMargin = margins[0];
		params.topMargin = margins[1];
		
		mDragObj.dragItemView.setLayoutParams(params);
		// Brings the dropped child above its siblings in drawing order.
		mDragObj.dragItemView.bringToFront();
		invalidate();
		
		dropEnd();
	}

	private int[] pointToMargin(int x, int y) {
		//先计算小广告拖拽过后原先位置的坐标
		int[] dropLoc = new int[]{0,0};
		// Example: margin 40, down at x 100 and release at x 300 give 240; with board width 320,
		// ad width 100 and PADDING 20 px, maxLeft is 200, so 200 is used. The upper clamp runs
		// last, so it decides when the board is smaller than an ad plus padding.
		dropLoc[0] = mDragObj.originLeftMargin + (x - mDragObj.x);
		dropLoc[1] = mDragObj.originTopMargin + (y - mDragObj.y);
		
		//在对其位置进行约束，不能超出边界
		if(dropLoc[0] < 0)
			dropLoc[0] = 0;
		
		int maxLeft = getWidth() - (miniAdWidth + PADDING); 
		if(dropLoc[0] > maxLeft)
			dropLoc[0] = maxLeft;
		
		if(dropLoc[1] < 0)
			dropLoc[1] = 0;
		
		int maxTop = getHeight() - (miniAdHeight + PADDING);
		if(dropLoc[1] > maxTop)
			dropLoc[1] = maxTop;
		
		return dropLoc;
	}

	private void startDrag(Bitmap viewBitmap) {
		//生成一个系统级的View来显示这个正在准备拖动的小广告
		windowParams = new WindowManager.LayoutParams();
		windowParams.gravity = Gravity.TOP | Gravity.LEFT;
		
		//这里的xy指的是中间View预览的xy点坐标，从点中的点到锚点距离
		windowParams.x = (mDragObj.x - mDragObj.dragPointX) + mDragObj.dragOffsetX;
		windowParams.y = (mDragObj.y - mDragObj.dragPointY) + mDragObj.dragOffsetY;
		
		windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		
		// FLAG_NOT_TOUCHABLE lets touches fall through to the board beneath, and the board keeps
		// driving the drag.
		windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		
		windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.windowAnimations = 0;
        
        ImageView previewImg = new ImageView(getContext());
        previewImg.setImageBitmap(viewBitmap);
        
        // The window manager stored here is reused by onDrag and dropEnd, so those calls need a
        // drag to have started first.
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(previewImg, windowParams);
        mDragObj.dragPreview = previewImg;
        
        // The original child is hidden rather than removed, so it keeps its place until the drop.
        if(mDragObj.dragItemView != null && mDragObj.dragItemView.getVisibility() == View.VISIBLE){
        	mDragObj.dragItemView.setVisibility(View.INVISIBLE);
        }
	}

	/** 做好拖动准备 */
	public void prepareDrag(View v) {
		//记录原始边距信息以及点击位置
		LayoutParams params = (LayoutParams) v.getLayoutParams();
		mDragObj.originLeftMargin = params.leftMargin;
		mDragObj.originTopMargin = params.topMargin;
		
		// Example: width 100 and ratio 1.1 add 5 px on each side. A touch 50 px right of the
		// child's left edge gives dragPointX 55, so the preview appears 5 px left of the child and
		// centred on it.
		mDragObj.dragPointX = (int) (mDragObj.x - v.getLeft() + (v.getWidth() * (mDragPreviewScaleRatio - 1) / 2));
		mDragObj.dragPointY = (int) (mDragObj.y - v.getTop() + (v.getHeight() * (mDragPreviewScaleRatio - 1) / 2));
		
		//获取试图Bitmap
		Bitmap dragPreview = Utils.getViewBitmap(v, mDragPreviewScaleRatio);
		//record drag
		mDragObj.dragItemView = v;
		//start drag
		startDrag(dragPreview);
	}
}
