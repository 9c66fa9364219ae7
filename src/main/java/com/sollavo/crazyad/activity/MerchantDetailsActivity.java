/*
 * Shows one merchant's details from a MerchantModel sent in the launching Intent under "ad_model",
 * and lets a logged-in user share them. onCreate reads the model and its picture list first,
 * because initImageFetcher and initView both depend on them and on each other in that order.
 * initView fills the text fields, loads the top picture and builds one tappable thumbnail per
 * picture URL in a horizontal gallery. The benefit button leads to getMoney, which builds a
 * ShareContent with a snapshot of mRootView and reports the result through mShareContentListener
 * toasts. The lifecycle methods pause, flush and close the ImageFetcher.
 */
package com.sollavo.crazyad.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.cloudsdk.BaiduException;
import com.baidu.cloudsdk.IBaiduListener;
import com.baidu.cloudsdk.social.share.ShareContent;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.cache.ImageFetcher;
import com.sollavo.crazyad.im.PicDetailActivity;
import com.sollavo.crazyad.model.MerchantModel;
import com.sollavo.crazyad.utils.BaiduSocialUtil;
import com.sollavo.crazyad.utils.Utils;
import com.sollavo.crazyad.widget.HeaderBar;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchantDetailsActivity extends BaseActivity {

	/**
	 * initView calls size() on this list, so it must be set before initView runs; an empty list
	 * leaves the gallery with no children.
	 */
	private List<String> pics;
	private MerchantModel adModel;
	private LinearLayout mGallery;
	protected ImageFetcher mImageFetcher;

	private HeaderBar mHeaderBar;

	/**
	 * Serves both as the anchor view for the share chooser and as the source of the bitmap
	 * attached to the shared content.
	 */
	private View mRootView;

	/**
	 * 初始化ImageFetcher
	 */
	private void initImageFetcher() {
		final int imageSize = -1;
		final int loadingImage = R.drawable.default_ad_pic;
		// The fetcher is configured here before initView issues any loadImage call; the default
		// width is the screen width.
		mImageFetcher = ImageFetcher.getInstance();
		mImageFetcher.setLoadingImage(loadingImage);
		mImageFetcher.setDefaultImageSize(Utils.getScreenWidth(this), imageSize);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		Resources res = getResources();
		// getDimension returns pixels as a float, and the casts drop the fraction so the gallery
		// LayoutParams get whole pixel sizes.
		int imageWith = (int) res.getDimension(R.dimen.gallery_item_width);
		int imageHeight = (int) res.getDimension(R.dimen.gallery_item_height);
		int marginWith = (int) res.getDimension(R.dimen.gallery_item_margin);

		mHeaderBar = (HeaderBar) findViewById(R.id.header_bar);
		// The left button shares `listener`, whose left_btn case finishes the activity with a
		// slide-right animation.
		mHeaderBar.setLeftButtonOnClickedListener(listener, -1);
		mHeaderBar.setTitle(adModel.getName());

		mRootView = findViewById(R.id.root_view);

		ImageView topPic = (ImageView) findViewById(R.id.top_pic);
		mImageFetcher.loadImage(adModel.getPicUrl(), topPic, null, null, null);
		Button benifitBtn = (Button) findViewById(R.id.benifit_btn);
		benifitBtn.setOnClickListener(listener);

		TextView nameTv = (TextView) findViewById(R.id.name);
		nameTv.setText(adModel.getName());

		TextView addrTv = (TextView) findViewById(R.id.address);
		String addr = res.getString(R.string.merchant_addr,
				adModel.getAddress());
		addrTv.setText(addr);

		TextView telTv = (TextView) findViewById(R.id.tel);
		String phone = res
				.getString(R.string.merchant_phone, adModel.getPhoneNo());
		telTv.setText(phone);

		TextView tipsTv = (TextView) findViewById(R.id.tips);
		String tips = res.getString(R.string.merchant_tips, adModel.getTips());
		tipsTv.setText(tips);

		TextView detailsTv = (TextView) findViewById(R.id.details);
		detailsTv.setText(adModel.getFirmDetail());

		View childView;
		mGallery = (LinearLayout) findViewById(R.id.gallery);
		// A single LayoutParams instance is given to every thumbnail, so all share one size and
		// the same margin on all four sides.
		LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(imageWith, imageHeight);
		para.setMargins(marginWith, marginWith, marginWith, marginWith);

		for (int i = 0; i < pics.size(); i++) {
			childView = getView(i, para);
			mGallery.addView(childView);
		}

	}

	/**
	 * The URL is also stored as the view tag so the click handler reads it back from the clicked
	 * view instead of capturing position.
	 */
	private View getView(int position, LinearLayout.LayoutParams para) {
		ImageView iv = new ImageView(MerchantDetailsActivity.this);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv.setLayoutParams(para);
		mImageFetcher.loadImage(pics.get(position), iv, null, null, null);
		iv.setTag(pics.get(position));
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String picURL = (String) v.getTag();
				Bundle bundle = new Bundle();
				bundle.putString("picURL", picURL);
				startActivity(PicDetailActivity.class, bundle);
			}
		});
		return iv;
	}

	/* 共享分享成功 */
	private void shareSuccess() {
		showToast(this, "分享成功！", Toast.LENGTH_LONG);
	}

	/* 共享分享失败 */
	private void shareFailed() {
		showToast(this, "分享失败！", Toast.LENGTH_LONG);
	}
	
	/**
	 * Any completion variant counts as success; only onError shows the failure toast, and a cancel
	 * shows nothing.
	 */
	IBaiduListener mShareContentListener = new IBaiduListener() {
		@Override
		public void onComplete(org.json.JSONObject response) {
			shareSuccess();
		}

		@Override
		public void onComplete(JSONArray response) {
			shareSuccess();

		}

		@Override
		public void onComplete() {
			shareSuccess();
		}

		@Override
		public void onError(BaiduException e) {
			e.printStackTrace();
			shareFailed();
		}

		@Override
		public void onCancel() {

		}
	};

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_btn:
				finish();
				overridePendingTransition(R.anim.slide_right_in,
						R.anim.slide_right_out);
				break;

			case R.id.benifit_btn:
				getMoney();
				break;
			}
		}
	};

	/**
	 * Sharing goes ahead only when loginIfNeed returns false; an exception while building content
	 * or opening the chooser is printed and swallowed, so the user sees no toast then.
	 */
	private void getMoney() {
		boolean needLogin = LoginActivity.loginIfNeed(this, this);
		if(!needLogin){
			try{
				BaiduSocialUtil.showChooser(this, mRootView, genShareContent(), mShareContentListener);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The body has three lines: detail, then address, then phone, each capped. For example, a
	 * 100-character detail exceeds 63 and becomes its first 62 characters plus "...", while a
	 * detail of exactly 63 characters is kept whole; the address and phone use the same scheme
	 * with limits 33/32 and 26/25.
	 */
	private ShareContent genShareContent(){
		StringBuilder sb = new StringBuilder();
		if(adModel.getFirmDetail().length()>63){
			sb.append(adModel.getFirmDetail()
					.substring(0, 62)).append("...");
		}else{
			sb.append(adModel.getFirmDetail());
		}
		sb.append("\n")
				.append("地址：");
		if(adModel.getAddress().length()>33){
			sb.append(adModel.getAddress()
					.substring(0, 32)).append("...");
		}else{
			sb.append(adModel.getAddress());
		}
		sb.append("\n")
				.append("电话：");
		if(adModel.getPhoneNo().length() > 26){
			sb.append(adModel.getPhoneNo()
					.substring(0, 25)).append("...");
		}else{
			sb.append(adModel.getPhoneNo());
		}
		ShareContent content = new ShareContent(
				adModel.getName(), sb.toString(),
				getResources().getString(R.string.official_site));
		// The snapshot is taken at tap time, so it shows whatever images have loaded into the
		// layout by then.
		Bitmap bitmap = Utils.getViewBitmap(mRootView, 0.5f);
		content.setImageData(bitmap);
		return content;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.merchant_details);

		Intent intent = getIntent();
		// getParcelableExtra returns null if the extra is missing, and adModel is dereferenced on
		// the next line, so callers must always supply "ad_model".
		adModel = intent.getParcelableExtra("ad_model");

		pics = adModel.getPicList();

		initImageFetcher();
		initView();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the exit-early flag that onPause set, so image loads run again after returning to
		// the screen.
		mImageFetcher.setExitTasksEarly(false);
	}

}
