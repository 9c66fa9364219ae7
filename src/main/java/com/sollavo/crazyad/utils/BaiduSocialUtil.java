/*
 * Opens the Baidu social-share chooser anchored on a given view, using the Sina Weibo client id
 * that the SDK's SocialConfig holds. When the caller passes no content, a default share card is
 * built from string resources and a remote image URL before the chooser is shown.
 */
package com.sollavo.crazyad.utils;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;

import com.baidu.cloudsdk.IBaiduListener;
import com.baidu.cloudsdk.social.core.MediaType;
import com.baidu.cloudsdk.social.oauth.SocialConfig;
import com.baidu.cloudsdk.social.share.ShareContent;
import com.baidu.cloudsdk.social.share.SocialShare;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.Util;

public class BaiduSocialUtil {

    private static ShareContent getDefaultShareContent(Context context) {
        Resources r = context.getResources();
        // The title, body and link come from the app name, default share text and official site
        // strings; the image is share_pic.jpg, resolved to a full URL by Util.getFullPathUrl.
        ShareContent content = new ShareContent(r.getString(R.string.app_name),
                                                r.getString(R.string.default_share_content),
                                                r.getString(R.string.official_site), Uri
                                                        .parse(Util
                                                                .getFullPathUrl("share_pic.jpg")));
        return content;
    }

    public static void showChooser(Context context, View sharedView, ShareContent shareContent,
            IBaiduListener listener) {
        String clientId = SocialConfig.getInstance(context).getClientId(MediaType.SINAWEIBO);
        SocialConfig.getInstance(context).getSsoMediaTypes();
        // A null shareContent is replaced here, so callers may pass null to share the default
        // card.
        if (shareContent == null) {
            shareContent = getDefaultShareContent(context);
        }

        SocialShare socialShare = SocialShare.getInstance(context, clientId);
        socialShare.show(sharedView, shareContent, SocialShare.UIWidgetStyle.DEFAULT, listener);
    }
}
