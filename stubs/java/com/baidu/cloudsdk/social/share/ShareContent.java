// Stand-in for the Baidu social share SDK (not served as a jar that runs here): what is shared.
package com.baidu.cloudsdk.social.share;

import android.graphics.Bitmap;
import android.net.Uri;

public class ShareContent {
	private String mTitle;
	private String mContent;
	private String mLinkUrl;
	private Uri mImageUri;
	private Bitmap mImageData;

	public ShareContent() {
	}

	public ShareContent(String title, String content, String linkUrl) {
		mTitle = title;
		mContent = content;
		mLinkUrl = linkUrl;
	}

	public ShareContent(String title, String content, String linkUrl, Uri imageUri) {
		this(title, content, linkUrl);
		mImageUri = imageUri;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public void setLinkUrl(String linkUrl) {
		mLinkUrl = linkUrl;
	}

	public void setImageData(Bitmap imageData) {
		mImageData = imageData;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getContent() {
		return mContent;
	}

	public String getLinkUrl() {
		return mLinkUrl;
	}

	public Uri getImageUri() {
		return mImageUri;
	}

	public Bitmap getImageData() {
		return mImageData;
	}
}
