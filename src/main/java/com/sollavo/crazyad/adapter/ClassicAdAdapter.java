/*
 * Shows classic ads as swipeable pages, with a copy of the last ad before the first and a copy of
 * the first after the last, all built once in the constructor. One click listener serves the map
 * link, the get-money button on each page and the submit button of the question dialog. Get-money
 * opens a multiple-choice dialog for question type "1", or a web page plus an immediate submit for
 * type "4". submitAnswer posts a signed request on a worker thread, and handler parses the reply
 * on its looper. On a correct answer it adds the reward to the saved personal info and relabels
 * that ad's page button. The ad, id and answer chosen by the click are kept in fields that the
 * reply handling reads later, so only one submit is tracked at a time.
 */
package com.sollavo.crazyad.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavo.crazyad.BaseHandler;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.Util;
import com.sollavo.crazyad.activity.LocationInMapActivity;
import com.sollavo.crazyad.activity.LoginActivity;
import com.sollavo.crazyad.activity.WebADActivity;
import com.sollavo.crazyad.cache.ImageFetcher;
import com.sollavo.crazyad.cache.ImageWorker;
import com.sollavo.crazyad.common.CustomDialog;
import com.sollavo.crazyad.fragment.ClassicADFragment;
import com.sollavo.crazyad.model.ClassicAdModel;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.utils.DialogFactory;
import com.sollavo.crazyad.utils.HttpClientUtils;
import com.sollavo.crazyad.utils.LBSUtils;
import com.sollavo.crazyad.utils.SharePreferenceUtil;
import com.sollavo.crazyad.utils.SignVerifyHelper;
import com.sollavo.crazyad.utils.UmengUtils;
import com.sollavo.crazyad.utils.Utils;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mViews is filled only in the constructor and never rebuilt here, so the pages show the list as
 * it was when the adapter was created.
 */
public class ClassicAdAdapter extends PagerAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	private Activity mActivity;
	private ClassicADFragment mFragment;
	private Resources mRes;
	private List<ClassicAdModel> mDataList;
	private List<View> mViews;
	/**
	 * Stretches each loaded image to the screen width and keeps its aspect ratio: a 600x300 bitmap
	 * on a 1080-pixel screen becomes 1080x540.
	 */
	private ImageWorker.ResizeImageView resizer = new ImageWorker.ResizeImageView() {
		@Override
		public Bitmap resizeImageView(ImageView view, Bitmap bitmap) {
			android.view.ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			int width = Utils.getScreenWidth(mContext);
			layoutParams.width = width;
			// The float casts stop integer division; without them a bitmap wider than it is tall
			// would give a height of 0.
			int height = (int) (layoutParams.width * ((float)bitmap.getHeight()/(float)bitmap.getWidth()));
			layoutParams.height = height;
			view.setLayoutParams(layoutParams);
			return bitmap;
		}
	};
	
	protected ImageFetcher mImageFetcher;
	/**
	 * picUrl and adPrice are scratch values overwritten by each genItem call.
	 */
	private String picUrl;
	private String adPrice;
	private ProgressDialog progressDialog;
	private TextView adQuestionTv;
	private String questionType;
	private ListView answerListLv;
	/**
	 * Answer choices of the ad whose dialog is open, in the same order as the dialog's list rows,
	 * so getSelectAnswer can map a checked row back to its text.
	 */
	private String[] answerItems;
	private QuestionAnswerAdapter answersAdapter;
	private Button answerSubmitBtn;
	/**
	 * adId and adAnswer are the inputs submitAnswer signs; the click path or showWebViewAd must
	 * set them first.
	 */
	private String adId;
	private String adAnswer;
	/**
	 * Written by the worker thread after the POST, then read again from the message bundle in
	 * handler before parsing.
	 */
	private String reqResult;
	private SharePreferenceUtil sp;
	private PersonalInfoModel info;
	private List<BasicNameValuePair> params;
	private ImageView mGetMoneyTip;
	private TextView mPrice;
	private CustomDialog answerDialog;
	/**
	 * The ad whose get-money button was tapped last; praseAdAnswerResponse credits its price and
	 * relabels its page.
	 */
	private ClassicAdModel mAdModelTemp;

	// 服务器返回字段
	private String resultCode;
	/**
	 * resultCode and resultMsg are set by parseResponse; a blank resultCode is read as a correct
	 * answer.
	 */
	private String resultMsg;

	/**
	 * init must run before initViews, because genItem needs mInflater, mRes and mDataList. A
	 * non-null list is kept as given, so setPosition changes the caller's models.
	 */
	public ClassicAdAdapter(ClassicADFragment fragment, Context context, Activity activity, List<ClassicAdModel> list, ImageFetcher imageFetcher) {
		super();
		mActivity = activity;
		mFragment = fragment;
		mImageFetcher = imageFetcher;
		init(context, list);
		initViews();
	}

	/**
	 * answerDialog stays null until a question dialog has been shown, so this is a no-op before
	 * then.
	 */
	private void closeAnswerDialog() {
		if (answerDialog != null) {
			answerDialog.cancel();
			answerDialog.dismiss();
		}
	}

	/**
	 * Inflates one ad page and tags its picture, map and get-money views with the model, so
	 * onClick can get the model back from the tapped view. scrollPos is the pager index this page
	 * will take.
	 */
	private View genItem(int position, int scrollPos) {
		final ViewGroup root = (ViewGroup) mInflater.inflate(R.layout.classical_ad_item, null);
		final ClassicAdView view = new ClassicAdView();

		view.adPicIv = (ImageView) root.findViewById(R.id.iv_ad_pic);
		
		view.adMapTv = (TextView) root.findViewById(R.id.tv_ad_map);
		view.adMapTv.setOnClickListener(onClickListener);
		
		view.adTipTv = (TextView) root.findViewById(R.id.tv_ad_tip);
		view.adNameTv = (TextView) root.findViewById(R.id.tv_ad_name);
		
		view.getAdMoneyTv = (Button) root.findViewById(R.id.tv_ad_get_money);
		view.getAdMoneyTv.setOnClickListener(onClickListener);
		
		view.adAddrTv = (TextView) root.findViewById(R.id.tv_ad_addr);
		view.adPhoneTv = (TextView) root.findViewById(R.id.tv_ad_phone);

		ClassicAdModel model = mDataList.get(position);
		// The model keeps the page index of the view built for it; initViews points ad 0 back at
		// its real page 1 after its copy at the end, so later updates go to the pages shown.
		model.setPosition(scrollPos);
		view.adMapTv.setTag(model);
		view.adPicIv.setTag(model);
		view.getAdMoneyTv.setTag(model);

		if (model != null) {
			picUrl = Util.getFullPathUrl(model.getPic());	//拼接URL
			mImageFetcher.loadImage(picUrl, view.adPicIv, null, null, resizer);
			adPrice = model.getPrice();
			// Remaining answers, clamped so an over-answered ad shows 0 rather than a negative
			// count.
			int count = model.getTotalPublish() - model.getTotalAnswers();
			if (count < 0) {
				count = 0;
			}
			
			updateGetMoneyBtn(view.getAdMoneyTv, model);

			// Points and cash ads use different templates, but both take the remaining count and
			// the price.
			if (model.getRewardsType() == 1) {	//积分广告
				view.adTipTv.setText(mRes.getString(R.string.ad_tips_points, count, adPrice));
			} else {
				view.adTipTv.setText(mRes.getString(R.string.ad_tips_cash, count, adPrice));
			}

			view.adNameTv.setText(model.getFirmName());
			view.adAddrTv.setText(model.getFirmAddr());
			view.adPhoneTv.setText(model.getFirmPhone());
		}

		// The holder on the root lets praseAdAnswerResponse find a page's button from its index in
		// mViews.
		root.setTag(view);
		return root;
	}

	/**
	 * getChildAt indexes only rows that are currently laid out, counted from the first visible
	 * position. Rows that are not laid out come back null and are skipped. The last checked row
	 * wins, and an empty string is returned when none is checked.
	 */
	private String getSelectAnswer() {
		String answer = "";
		if (answerListLv != null && answerItems != null) {
			for (int i = 0; i < answerItems.length; i++) {
				View v = answerListLv.getChildAt(i - answerListLv.getFirstVisiblePosition());
				if (v != null) {
					RadioButton rb = (RadioButton) v.findViewById(R.id.rb_dialog_answer_select);
					if (rb.isChecked()) {
						answer = answerItems[i];
					}
				}
			}
		}
		return answer;
	}

	private void init(Context context, List<ClassicAdModel> list) {
		mInflater = LayoutInflater.from(context);
		this.mContext = context;
		
		mRes = mContext.getResources();
		
		// A null list becomes empty, so initViews adds no pages and getCount returns 0.
		if (list == null) {
			this.mDataList = new ArrayList<ClassicAdModel>();
		} else {
			this.mDataList = list;
		}

		sp = new SharePreferenceUtil(context, "crazy");
		// The profile is read once here; correct answers update this copy in memory and save it
		// through sp.
		info = PersonalInfoModel.getPersonalInfo(context);
	}

	/**
	 * With ads A, B and C, mViews becomes [C, A, B, C, A]. genItem leaves C at 3 and B at 2 after
	 * the loop, and the trailing copy moves A to 4 until the last line sets it back to 1. With a
	 * single ad there are three separate views of A, and A keeps position 1.
	 */
	private void initViews() {
		mViews = new ArrayList<View>();
		if (mDataList.size() > 0) {
			mViews.add(genItem(mDataList.size() - 1, 0));

			for (int i = 0; i < mDataList.size(); i++)
				mViews.add(genItem(i, i + 1));

			mViews.add(genItem(0, mDataList.size() + 1));
			mDataList.get(0).setPosition(1);
		}
	}

	/**
	 * A reply that is not JSON or lacks resultCode or message counts as a failed submit.
	 */
	private void parseResponse() {
		try {
			// Expects a reply shaped like {"result":{"resultCode":...,"message":...}}.
			JSONObject jsObj = new JSONObject(reqResult).getJSONObject("result");
			resultCode = jsObj.getString("resultCode");
			resultMsg = jsObj.getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
			resultCode = "-1";
			resultMsg = "提交失败，请稍后再试";
		}
	}

	/** 单击链接广告的逻辑 */
	private void showWebViewAd(ClassicAdModel adModel) {
		// The web page is opened and the answer is submitted straight away, using the answer
		// stored on the model; no question dialog is shown.
		Bundle bundle = new Bundle();
		bundle.putString("linkUrl", adModel.getLinkUrl());
		bundle.putString("title", adModel.getFirmName());
		mFragment.startActivityForResult(mContext, WebADActivity.class, bundle, 0);	//startActivityForResult
		adId = adModel.getAdId();
		adAnswer = adModel.getAnswer();
		submitAnswer();
	}
	
	/**
	 * The label depends on whether the ad is answered, its rewards type and, for non-points ads,
	 * whether the price starts with "-", which marks a donation.
	 */
	private void updateGetMoneyBtn(Button view, ClassicAdModel model){
		if (model.getIsAnswerCorrect() == 0) {
			if (model.getRewardsType() == 1) {
				view.setText(R.string.ad_get_points);
			} else {
				if (model.getPrice().startsWith("-")) {
					view.setText(R.string.ad_contribute_money);
				} else {
					view.setText(R.string.ad_get_money);
				}
			}
		} else {
			if (model.getRewardsType() == 1) {
				view.setText(R.string.ad_got_money);
			} else {
				if (model.getPrice().startsWith("-")) {
					view.setText(R.string.ad_contributed_money);
				} else {
					view.setText(R.string.ad_got_money);
				}
			}
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The view is only detached; it stays in mViews so instantiateItem can add the same view
		// back.
		container.removeView(mViews.get(position));
	}

	@Override
	public int getCount() {
		return mViews==null?0:mViews.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = mViews.get(position);
		// The parent check stops the same view from being added twice, which ViewGroup.addView
		// rejects with an exception.
		if (v.getParent() != container) {
			container.addView(v);
		}
		return v;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page view is its own key object, as returned by instantiateItem.
		return view == object;
	}

	/**
	 * A non-blank resultCode means the answer was rejected: the server message is shown and the
	 * dialog stays open. Otherwise the price is added to the balance, e.g. points "10" + "25" =
	 * "35", cash "0.50" + "3.2" = "3.70", and a donation "-1.00" + "5.00" = "4.00" with "1.00"
	 * shown in the toast.
	 */
	protected void praseAdAnswerResponse() {
		String notify = null;
		parseResponse();

		// 保存信息到本地
		if (Utils.isNotBlankString(resultCode)) {	//答错
			notify = resultMsg;
			UmengUtils.UserEvent(mContext, "answer_question_wrong");
		} else {	//答对
			UmengUtils.UserEvent(mContext, "answer_question_right");
			
			// mAdModelTemp is set by the get-money click before any submit can start.
			BigDecimal price = new BigDecimal(mAdModelTemp.getPrice());
			// 更新用户本地数据
			if (mAdModelTemp.getRewardsType() == 1) {	//积分
				price = price.add(new BigDecimal(info.getCurrentPoint())).setScale(0, BigDecimal.ROUND_HALF_UP);
				info.setCurrentPoint(price.toString());
				notify = MessageFormat.format("恭喜您获得了{0}积分", mAdModelTemp.getPrice());
			} else {
				price = price.add(new BigDecimal(info.getCurrentMoney())).setScale(2, BigDecimal.ROUND_HALF_UP);
				info.setCurrentMoney(price.toString());
				if (mAdModelTemp.getRewardsType() == 0) {
					notify = MessageFormat.format("恭喜您获得了{0}元", mAdModelTemp.getPrice());
				} else {
					notify = MessageFormat.format("感谢您捐款{0}元", mAdModelTemp.getPrice().substring(1));
				}
			}
			
			mAdModelTemp.setIsAnswerCorrect(1);
			//更新View
			ClassicAdView adView = (ClassicAdView)mViews.get(mAdModelTemp.getPosition()).getTag();
			updateGetMoneyBtn(adView.getAdMoneyTv, mAdModelTemp);

			sp.savePersonalInfo(info);
			closeAnswerDialog();
		}
		Toast.makeText(mContext, notify, Toast.LENGTH_SHORT).show();
	}
	
	/** 弹出广告答题框 */
	protected void showAnswerQuestionDialog(ClassicAdModel model) {
		// Walks up to the outermost parent activity so the dialog is built on it when mActivity is
		// nested inside another activity.
		Activity activity = mActivity;
		while (activity.getParent() != null)
			activity = activity.getParent();

		answerDialog = new CustomDialog(activity, R.layout.answer_question_dialog, R.style.dialog);
		adQuestionTv = (TextView) answerDialog.findViewById(R.id.tv_dialog_question);
		adQuestionTv.setText(model.getQuestion());
		answerListLv = (ListView) answerDialog.findViewById(R.id.lv_dialog_answers);
		// answerItems must already hold the split choices; the click path splits them before
		// calling this method.
		answersAdapter = new QuestionAnswerAdapter(mContext, Arrays.asList(answerItems));
		answerListLv.setAdapter(answersAdapter);
		answerListLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The adapter tracks the selected row; getSelectAnswer reads the radio buttons
				// only when submit is pressed.
				answersAdapter.updateSelectedStatus(position);
			}
		});
		answerSubmitBtn = (Button) answerDialog.findViewById(R.id.submit);
		answerSubmitBtn.setOnClickListener(onClickListener);
		mGetMoneyTip = (ImageView)answerDialog.findViewById(R.id.get_money_tip);
		if (model.getIsAnswerCorrect() == 0) {
			mGetMoneyTip.setImageResource(R.drawable.coin);
		} else {
			mGetMoneyTip.setImageResource(R.drawable.coin_got);
		}
		
		mPrice = (TextView) answerDialog.findViewById(R.id.price);
		if (model.getRewardsType() == 1) {	//积分
			// The dialog shows the raw price string for both points and cash, with no rounding.
			mPrice.setText(mContext.getResources().getString(R.string.price_points, model.getPrice()));
		} else {
			mPrice.setText(mContext.getResources().getString(R.string.price_cash, model.getPrice()));
		}
		
		answerDialog.show();
	}

	/**
	 * The submit button carries no tag, so adModel is null in that case and only the page button
	 * cases use it.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ClassicAdModel adModel = (ClassicAdModel) v.getTag();
			switch (v.getId()) {
			case R.id.submit:
				adAnswer = getSelectAnswer();
				submitAnswer();
				break;

			case R.id.tv_ad_map:
				LocationInMapActivity.show(mActivity, adModel.getLocationX(), adModel.getLocationY(), adModel.getFirmName(), adModel.getFirmAddr());
				break;

			case R.id.tv_ad_get_money:
				// Only goes on when loginIfNeed returns false.
				if (!LoginActivity.loginIfNeed(mContext, mActivity)) {
					mAdModelTemp = adModel;
					int remainQuestions = adModel.getTotalPublish()
							- adModel.getTotalAnswers();
					// break leaves the switch, so no dialog opens when the ad has no answers left.
					if (remainQuestions <= 0) {
						Toast.makeText(mContext, "来晚了，已经被抢完啦", Toast.LENGTH_SHORT).show();
						break;
					}

					//判断是否已经答过题
					if (adModel.getIsAnswerCorrect() == 0) {
						questionType = adModel.getQuestionType();
						if ("1".equals(questionType)) {
							// Choices are stored in one string separated by ":::", e.g.
							// "Red:::Blue:::Green" gives three rows.
							answerItems = adModel.getAnswer().split(":::");
							adId = adModel.getAdId();
							showAnswerQuestionDialog(adModel);
						} else {
							// Question types other than "1" and "4" do nothing on tap.
							if ("4".equals(questionType)) {	//链接广告
								if (Utils.isNotBlankString(adModel.getLinkUrl())) {	//判断链接是否为空
									showWebViewAd(adModel);
								} else {
									Toast.makeText(mContext, "链接广告没有链接", Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						Toast.makeText(mContext, "您已参与过该广告本时段的活动", Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
		}
	};
	

	/**
	 * Signs the action name, user id, ad id, answer, location and session id into one "a"
	 * parameter, posts it on a new thread, and shows a wait dialog that handler dismisses. Nothing
	 * is sent when info is null.
	 */
	@SuppressWarnings("deprecation")
	protected void submitAnswer() {
		if (info != null) {
			UmengUtils.UserEvent(mContext, "answer_question");
			
			params = new ArrayList<BasicNameValuePair>();
			String userId = info.getUid();
			if (Utils.isBlankString(userId)) {	//UID为空，则用ID来替代
				userId = info.getId();
			}
			
			String Lbs = info.getLbs();
			// A lone "," is treated as an empty latitude and longitude pair, so the location is
			// looked up again.
			if (Utils.isBlankString(Lbs) || ",".equalsIgnoreCase(Lbs)) {
				Lbs = LBSUtils.getUserLbs(mContext);
			}
			String postData = SignVerifyHelper.sign(new String[]{"AdAnswer.do", userId, adId, adAnswer, Lbs, info.getSessionId()});
			params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("a", postData));
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// Runs on the worker thread so the network call stays off the calling thread;
					// the result goes back through handler.
					reqResult = HttpClientUtils.sendPostRequest("https://app.service.example/app/AdAnswer.do", params);
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("reqResult", reqResult);
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			};
			new Thread(runnable).start();
			progressDialog = DialogFactory.showWaitDialog(mActivity, "正在提交答案...");
			progressDialog.show();
		}
	}
	
	Handler handler = new BaseHandler<Activity>(mActivity){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg != null && msg.getData() != null) {
				reqResult = msg.getData().getString("reqResult");
			}
			
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog.cancel();
			}
			
			// A blank reply only logs a wrong-answer event: no toast is shown and the question
			// dialog stays open.
			if (!Utils.isBlankString(reqResult)) {
				praseAdAnswerResponse();
			} else {
				UmengUtils.UserEvent(mContext, "answer_question_wrong");
			}
		}
	};
	
	/**
	 * Widget holder stored as each page root's tag and read back by index when a button has to be
	 * relabelled.
	 */
	public final class ClassicAdView{
		public ImageView adPicIv;
		public TextView adMapTv;
		public TextView adTipTv;
		public TextView adNameTv;
		public Button getAdMoneyTv;
		public TextView adAddrTv;
		public TextView adPhoneTv;
	}
}
