/*
 * Bottom tab bar of four radio buttons with a sliding indicator underneath. NavigationItems sets
 * the tab order, labels and icons, and each button's id equals its index, so ids, child indexes
 * and enum ordinals are used interchangeably. A tap changes the RadioGroup selection, which slides
 * the indicator, swaps the text colour and icon, and after the slide reports the index to the
 * OnCheckedListener. check lets a ViewPager move the selection without that report.
 */
package com.sollavo.crazyad.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.utils.Utils;

public class NavigationBar extends RelativeLayout{

	public static enum NavigationItems
	 {
		ExpressService(0,R.string.navigation_bar_express_service,R.drawable.navigation_bar_lottery,R.drawable.navigation_bar_lottery_pressed),
		Courier(1,R.string.navigation_bar_courier,R.drawable.navigation_bar_exchange,R.drawable.navigation_bar_exchange_pressed),
		ExpressQuery(2,R.string.navigation_bar_express_query,R.drawable.navigation_bar_private_customized,R.drawable.navigation_bar_private_customized_pressed),
		UserCenter(3,R.string.navigation_bar_user_center,R.drawable.navigation_bar_user_center,R.drawable.navigation_bar_user_center_pressed);
		
		/**
		 * The id field matches the ordinal, and the drawables stay unloaded until init is called.
		 */
		private NavigationItems(int id,int textId,int normalIconId,int pressedIconId)
		{
			this.id = id;
			this.textId = textId;
			this.normalIconId = normalIconId;
			this.pressedIconId = pressedIconId;
		}
		/**
		 * Bounds are set to the intrinsic size because setCompoundDrawables draws with the
		 * drawable's own bounds. The drawables are stored on the shared enum constants, so every
		 * bar uses the ones loaded by the latest init.
		 */
		public void init(Context context)
		{
			Resources res = context.getResources();
			normalIcon = res.getDrawable(normalIconId);
			normalIcon.setBounds(0, 0, normalIcon.getIntrinsicWidth(), normalIcon.getIntrinsicHeight());
			pressedIcon = res.getDrawable(pressedIconId);
			pressedIcon.setBounds(0, 0, pressedIcon.getIntrinsicWidth(), pressedIcon.getIntrinsicHeight());
		}
		public int id;
		public int textId;
		private int normalIconId;
		public Drawable normalIcon;
		private int pressedIconId;
		public Drawable pressedIcon;
	};
	private Context mContext;//used for resources
	
	private int mIndicatorWidth;
	private int currentIndicatorLeft = 0;
	private RadioGroup mNavgationBarContent;
	private ImageView mIndicator;//the sliding indicator
	
	/**
	 * -1 means no tab is styled yet, so updateSelectedState has nothing to reset.
	 */
	private int oldSelectedIndex = -1;
	private LayoutInflater mInflater;
	private OnCheckedListener mListener;

	/** 当ViewPager滑动到某一页时也会响应到该选项
	 * 对该滑动选项进行标记，表明是ViewPager滑动
	 * 而导致的。
	 * */
	boolean causedByViewPager = false;
	
	public NavigationBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.mContext = context;
		initViews();
		initContent();
		initListeners();
		// The check(0) in initContent runs before any listener exists, so the first tab is styled
		// here and neither slides nor reports.
		updateSelectedState(0);
	}
	
	private void animateUpdateState(final int checkedId) {
		if(mNavgationBarContent.getChildAt(checkedId) == null)
			return;
		
		// Slides from the indicator's last reached left edge to the target button's left edge.
		// setFillAfter keeps it there, because the indicator's layout position never changes.
		// Example: on a 1080 px screen each tab is 270 px wide, so going from tab 0 to tab 2
		// slides from 0 to 540.
		TranslateAnimation ta = new TranslateAnimation(currentIndicatorLeft,
				((RadioButton)mNavgationBarContent.getChildAt(checkedId)).getLeft(),
				0f,
				0f);
		
		ta.setInterpolator(new LinearInterpolator());
		ta.setDuration(120);
		ta.setFillAfter(true);
		
		// Only selections not raised by check notify the listener, and only after the 120 ms slide
		// ends, so mListener must be set before the first tap.
		if(!causedByViewPager){
			ta.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mListener.onCheckedChanged(checkedId);
				}
			});
		}
		
		mIndicator.startAnimation(ta);
		updateSelectedState(checkedId);
		// Stored after the slide starts, so the next slide begins where this one ends.
		currentIndicatorLeft = ((RadioButton)mNavgationBarContent.getChildAt(checkedId)).getLeft();
	}

	private void initContent() {
		mNavgationBarContent.removeAllViews();
		
		NavigationItems[] ni = NavigationItems.values();
		for(int i = 0; i < ni.length; i++){
			ni[i].init(mContext);
			RadioButton rb = (RadioButton) mInflater.inflate(R.layout.navigation_bar_item, null);
			rb.setId(i);
			rb.setText(ni[i].textId);
			rb.setCompoundDrawables(null, ni[i].normalIcon, null, null);
			// Each button gets the indicator's width, a quarter of the screen.
			rb.setLayoutParams(new RelativeLayout.LayoutParams(mIndicatorWidth, LayoutParams.FILL_PARENT));
			
			mNavgationBarContent.addView(rb);
		}
		mNavgationBarContent.check(0);
	}
	
	private void initListeners(){
		 
	    mNavgationBarContent.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		
	      public void onCheckedChanged(RadioGroup group, int checkedId) {
			  
	    	  animateUpdateState(checkedId);
	    	  // Reset after the slide is set up, so the flag covers only the one change made by
	    	  // check.
	    	  causedByViewPager = false;
	      }
	    });
	}

	private void initViews()
	{
		mInflater = LayoutInflater.from(mContext);
		mInflater.inflate(R.layout.navgation_bar, this);
		// The screen width is split evenly among the tabs; for example, 1080 px and four items
		// give 270 px each.
		mIndicatorWidth = Utils.getScreenWidth(mContext) / NavigationItems.values().length;
		
		mIndicator = (ImageView) findViewById(R.id.iv_nav_indicator);
		RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) mIndicator.getLayoutParams();
		params.width = mIndicatorWidth;
		mIndicator.setLayoutParams(params);
		mNavgationBarContent = (RadioGroup) findViewById(R.id.rg_nav_content);
	}


	private void selected(int index)
	{
		RadioButton rb = (RadioButton) mNavgationBarContent.getChildAt(index);
		rb.setTextColor(getResources().getColor(R.color.navigation_bar_selected));
		rb.setCompoundDrawables(null, NavigationItems.values()[index].pressedIcon, null, null);
	}
	
	private void unselected(int index)
	{
		RadioButton rb = (RadioButton) mNavgationBarContent.getChildAt(index);
		rb.setTextColor(getResources().getColor(R.color.navigation_bar_normal));
		rb.setCompoundDrawables(null, NavigationItems.values()[index].normalIcon, null, null);
	}

	/** note ViewPager will call the method */
	public void check(int index)
	{
		// An index that is already checked is ignored. Otherwise the flag keeps the change from
		// being reported back to the caller.
		if(index != mNavgationBarContent.getCheckedRadioButtonId())
		{
			causedByViewPager = true;
			mNavgationBarContent.check(index);
		}
	}

	public void setOnCheckedChangeListener(OnCheckedListener listener) {
		mListener = listener;
	}

	public static interface OnCheckedListener {
		/**
		 * <p>
		 * Called when the checked radio button has changed.
		 * </p>
		 * 
		 * @param checkedId
		 *            the unique identifier of the newly checked radio button
		 */
		public void onCheckedChanged(int checkedId);
	}
	
	/** 更新当前页的选中状态 */
	public void updateSelectedState(int index)
	{
		// Restores the previous tab's normal colour and icon before styling the new one; passing
		// -1 leaves every tab unstyled.
		if(oldSelectedIndex != -1)
			unselected(oldSelectedIndex);
		
		if(index != -1)
			selected(index);
		
		oldSelectedIndex = index;
	}
}
