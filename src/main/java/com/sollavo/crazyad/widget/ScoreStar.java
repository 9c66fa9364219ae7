/*
 * Shows a row of five star images for displaying or picking a 1 to 5 rating. The constructor reads
 * size, spacing and clickability from XML, inflates score_star into this layout and appends five
 * stars. setScore fills the first stars and stores the value, and a tap on a star calls setScore
 * and then the OnScoreChangedListener.
 */
package com.sollavo.crazyad.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 五星综合评分，支持显示已评等级和操作选择评分
 */
public class ScoreStar extends LinearLayout {
	private List<ImageView> mStars;
	private Context mContext;          //用户界面上下文
	private LayoutInflater mInflater;
	private int score;
	private int starSize;
	private int starPadding;
	private boolean canClickStar;   //是否可点击评分

	public ScoreStar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		TypedArray ta = mContext.obtainStyledAttributes(attrs,
				R.styleable.ScoreStar);

		starSize = (int) ta.getDimension(R.styleable.ScoreStar_starSize,
				Utils.dipToPixel(40));   //设置星星的尺寸
		starPadding = (int) ta.getDimension(R.styleable.ScoreStar_starPadding,     //星星的间距
				Utils.dipToPixel(5));
		canClickStar = ta.getBoolean(R.styleable.ScoreStar_clickable, true);
		ta.recycle();

		initView();
	}

	public int getScore() {
		return score;
	}

	private void initView() {
		mInflater = LayoutInflater.from(mContext);
		mInflater.inflate(R.layout.score_star, this);

		mStars = new ArrayList<ImageView>();
		// One LayoutParams instance, square at starSize with starPadding on every side, is shared
		// by all five stars.
		LayoutParams lp = new LayoutParams(starSize, starSize);
		lp.setMargins(starPadding, starPadding, starPadding, starPadding);

		for (int i = 0; i < 5; i++) {
			// Stars carry no image until setScore is first called.
			ImageView starImg = new ImageView(mContext);
			starImg.setLayoutParams(lp);
			// The tag holds the star's level, so tapping the third star yields 3.
			starImg.setTag(i + 1);
			// When clickable is false, no listener is attached and the row only displays a score.
			if (canClickStar) {
				starImg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int level = (Integer) v.getTag();
						setScore(level);
						// Only taps notify the listener; calling setScore directly does not.
						if (mOnScoreChangedListener != null)
							mOnScoreChangedListener.onScoreChanged(level);
					}
				});
			}
			mStars.add(starImg);
			addView(starImg);
		}

	}

	public void setOnScoreChangedListener(
			OnScoreChangedListener onScoreChangedListener) {
		mOnScoreChangedListener = onScoreChangedListener;
	}

	public void setScore(int score) {
		// Clamping affects only the drawing: setScore(7) fills five stars but stores 7, and
		// setScore(-1) fills none and stores -1.
		int num = Math.min(Math.max(score, 0), 5);
		for (int i = 0; i < 5; i++) {
			if (i < num)
				mStars.get(i).setImageResource(R.drawable.comment_star_btn_pressed);
			else
				mStars.get(i).setImageResource(R.drawable.comment_star_btn_normal);
		}
		this.score = score;
	}

	private OnScoreChangedListener mOnScoreChangedListener;

	public interface OnScoreChangedListener {
		public void onScoreChanged(int newScore);
	}

}
