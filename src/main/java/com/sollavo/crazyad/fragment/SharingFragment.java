/*
 * Opens the Baidu social share panel, which shares the app name and official site link, over the
 * host activity's window whenever this fragment's view is created. It then returns a plain
 * inflated layout as the fragment's view, and every share outcome is ignored.
 */
package com.sollavo.crazyad.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.cloudsdk.BaiduException;
import com.baidu.cloudsdk.IBaiduListener;
import com.baidu.cloudsdk.social.core.MediaType;
import com.baidu.cloudsdk.social.oauth.SocialConfig;
import com.baidu.cloudsdk.social.share.ShareContent;
import com.baidu.cloudsdk.social.share.SocialShare;
import com.sollavo.crazyad.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharingFragment extends BaseFragment {
	private SocialShare share;
	private ShareContent content;
	private String clientId;
	/**
	 * Each share callback has an empty body, so completion, cancel and errors have no effect.
	 */
	IBaiduListener listener = new IBaiduListener() {
		@Override
		public void onComplete() {}
		@Override
		public void onComplete(JSONObject jsonObject) {}
		@Override
		public void onComplete(JSONArray jsonArray) {}
		@Override
		public void onCancel() {}
		@Override
		public void onError(BaiduException error) {}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The client id is read from SocialConfig for the BAIDU media type and used to get the
		// SocialShare instance.
		clientId = SocialConfig.getInstance(context).getClientId(MediaType.BAIDU);
		//创建一个SocialShare对象，将该对象配置在当前activity中
		share = SocialShare.getInstance(context, clientId);

		content = new ShareContent();
		content.setContent(context.getResources().getString(R.string.app_name));
		content.setLinkUrl(context.getResources().getString(R.string.official_site));
		 // The panel is anchored to the activity's decor view, not to this fragment's layout, so
		 // it can be shown before that layout is inflated.
		 share.show(activity.getWindow().getDecorView(), content, SocialShare.UIWidgetStyle.DEFAULT, listener);
	
		mView = inflater.inflate(R.layout.app_share, container, false);
		return mView;
	}
	

	
	@Override
	public void onLogin() {
	}

	@Override
	public void onLogout() {

	}

	@Override
	public void onEnter() {

	}

	@Override
	public void onLeave() {

	}

	@Override
	protected void initData() {
		
	}

}
