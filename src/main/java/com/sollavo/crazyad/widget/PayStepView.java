/*
 * Runs a two-step payment form: step 1 takes an amount and a payment choice, and step 2 shows the
 * computed amount and a pay button. next_step checks the amount, fills the tip text through
 * updateAmountTips (which also stores payAmount) and slides step 2 in. prev_step slides back, and
 * pay hands getPaymentMethod() and the stored payAmount to the OnPayListener. Every click ends by
 * hiding the soft keyboard.
 */
package com.sollavo.crazyad.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.Util;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.Utils;

public class PayStepView extends FrameLayout {

	private String payAmount;
	// 限制输入长度：整数最多4位，小数最多1位
	InputFilter lengthfilter = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			String disAmount = source.toString();
			String destText = dest.toString();
			// An empty source, as when deleting, is accepted unchanged.
			if ("".equals(disAmount.toString()))
				return null;
			// split drops trailing empty strings, so "12." yields one part and is checked by the
			// integer rule, while ".5" yields two parts.
			String[] destSplit = destText.split("\\.");
			if (destSplit.length > 1) {
				int dotValue = 1;
				// diff is the count of decimal digits already present: dest "3.5" plus a typed "7"
				// gives diff 1 and returns subSequence(0, 0), so the digit is rejected.
				int diff = destSplit[1].length() + dotValue
						- 1;
				if (diff > 0) {
					return source.subSequence(start, end - diff);
				}
			} else if (destSplit.length == 1) {
				int dotValue = 1;
				// diff is the digits before the dot minus 3: dest "1234" plus a typed "5" gives
				// diff 1 and an empty result, while dest "123" gives diff 0 and accepts it.
				int diff = destSplit[0].length() + dotValue
						- 4;
				if (diff > 0) {
					return source.subSequence(start, end - diff);
				}
			}
			// Returning null tells the framework to keep the source as typed.
			return null;
		}

	};

	private Context mContext;
	private LinearLayout step1, step2;
	private RadioGroup mPayRadioGroup;
	private EditText mCash;
	private RadioButton mAccountPayRadioBtn;
	private TextView mPayAmountTips;

	public PayStepView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.pay_step_view, this);
		step1 = (LinearLayout) findViewById(R.id.step1);
		step2 = (LinearLayout) findViewById(R.id.step2);
		findViewById(R.id.next_step).setOnClickListener(listener);
		findViewById(R.id.prev_step).setOnClickListener(listener);
		findViewById(R.id.pay).setOnClickListener(listener);
		mPayAmountTips = (TextView) findViewById(R.id.amount_tips);
		mPayRadioGroup = (RadioGroup) findViewById(R.id.pay_radio_group);
		mAccountPayRadioBtn = (RadioButton) findViewById(R.id.accountBalance);
		mPayRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				updateAmountTips(checkedId);
			}
		});
		mCash = (EditText) findViewById(R.id.cash_num);
		mCash.setFilters(new InputFilter[] { lengthfilter });
	}

	/**
	 * 根据选中的radio判定支付方式
	 * 
	 * @return 1表示支付宝，其余为0
	 */
	private int getPaymentMethod() {
		int payType = 0;
		switch (mPayRadioGroup.getCheckedRadioButtonId()) {
		case R.id.alipay:
			payType = 1;
			break;
		}
		return payType;
	}

	/**
	 * 更新支付相关的提示
	 */
	private void updateAmountTips(int checkedId) {
		// The balance label is rebuilt from the static PersonalInfoModel.sPerson on every call, so
		// that object must be set before the first call.
		mAccountPayRadioBtn.setText(mContext.getResources().getString(
				R.string.account_balance_pay_radio_text,
				PersonalInfoModel.sPerson.getCurrentMoney()));
		// Needs mCash to hold a parseable number; empty text or a lone dot throws NumberFormatException.
		float cash = Float.parseFloat(mCash.getText().toString());//对应金额
		float benifit = 0;
		// benifit is always zero because cash is multiplied by 0f. A non-alipay choice formats
		// payAmount to one decimal, so "12" becomes "12.0", while alipay keeps the raw text "12".
		if (checkedId == R.id.alipay) {
			payAmount = mCash.getText().toString();
		} else {
			benifit = cash * 0f;
			payAmount = String.format("%.1f", cash - benifit);
		}
		mPayAmountTips.setText(mContext.getResources().getString(
				R.string.pay_tips, mCash.getText().toString(),
				String.format("%.1f", benifit), payAmount));
	}

	OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.next_step:
				// Stopping on blank text or a lone dot keeps updateAmountTips from parsing a non-number.
				if (Utils.isBlankString(mCash.getText().toString()) || ".".equals(mCash.getText().toString())) {
					DialogFactory.showToast(mContext, "请输入支付金额", Toast.LENGTH_SHORT).show();
					// break leaves the switch but still reaches the keyboard hide at the end of
					// onClick.
					break;
				}
				updateAmountTips(mPayRadioGroup.getCheckedRadioButtonId());
				// Direction 1 brings step 2 in from the right while step 1 leaves to the left.
				new SwipeAnimatorSet(1, step2, step1).start();
				break;
			case R.id.prev_step:
				new SwipeAnimatorSet(0, step1, step2).start();
				break;
			case R.id.pay:
				if (mOnPayListener != null) {
					// payAmount holds whatever the latest updateAmountTips call stored, from the
					// last next_step or radio change.
					mOnPayListener.onPay(getPaymentMethod(), payAmount);
				}
				break;
			}
			// Runs after every click, including a next_step that was stopped for a missing amount.
			Util.hideInputState(mContext, PayStepView.this.getWindowToken());
		}
	};

	/**
	 * 切换step时的动画控制
	 */
	class SwipeAnimatorSet {
		AnimatorSet set = new AnimatorSet();

		/**
		 * 
		 * @param direction
		 *            0表示新视图从左侧滑入 1表示新视图从右侧滑入
		 * @param inView
		 * @param outView
		 */
		public SwipeAnimatorSet(int direction, final View inView,
				final View outView) {
			// Offsets use the views' widths at construction time; direction 0 starts inView one
			// width to the left and pushes outView one width to the right.
			if (direction == 0) {
				set.playTogether(
						ObjectAnimator.ofFloat(inView, "alpha", 0f, 1f),
						ObjectAnimator.ofFloat(inView, "translationX", -inView
								.getWidth(), 0f),
						ObjectAnimator.ofFloat(outView, "alpha", 1f, 0f),
						ObjectAnimator.ofFloat(outView, "translationX", 0f,
								outView.getWidth()));
			} else if (direction == 1) {
				set.playTogether(
						ObjectAnimator.ofFloat(inView, "alpha", 0f, 1f),
						ObjectAnimator.ofFloat(inView, "translationX", inView
								.getWidth(), 0f),
						ObjectAnimator.ofFloat(outView, "alpha", 1f, 0f),
						ObjectAnimator.ofFloat(outView, "translationX", 0f,
								-outView.getWidth()));
			}
			set.setDuration(500);
			// inView is made visible when the animation starts so it can fade in, and outView is
			// hidden on end or cancel so only one step stays visible.
			set.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationCancel(Animator animation) {
					outView.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					outView.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationStart(Animator animation) {
					inView.setVisibility(View.VISIBLE);
				}

			});
		}

		public void start() {
			set.start();
		}
	}

	private OnPayListener mOnPayListener;

	public void setOnPayListener(OnPayListener onPayListener) {
		mOnPayListener = onPayListener;
	}

	public interface OnPayListener {
		/**
		 * 用户点击了确认按钮
		 */
		public void onPay(int paymentMethod, String payAmount);
	}

}
