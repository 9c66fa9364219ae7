/*
 * Builds an ACTION_VIEW intent for a URL and pins it to an installed browser chosen from a fixed
 * preference list, or returns an unpinned VIEW intent if none fits. getPreferredBrowserIntent
 * gathers every activity that handles web links. getPreferred walks the preference list in order
 * and takes the first installed package whose name starts with an entry. The result is then
 * checked with resolveActivity before it is returned.
 */
package com.cy.zxing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class BrowserUtils {
    /**
     * Order sets priority: an earlier entry wins when several are installed, and matching is by
     * name prefix rather than equality.
     */
    private static final String[] sPreferredBrowsers = new String[]{"com.android.chrome", "com.UCMobile", "com.uc.browser.hd", "com.sec.android.app.sbrowser", "com.android.browser"};

    public static List<String> getAllBrowsers(Context context) {
        List<ResolveInfo> broswerResolveInfos = context.getPackageManager().queryIntentActivities(new Intent("android.intent.action.VIEW", Uri.parse("http://")), 0);
        List<String> allBrowsers = new ArrayList<>(broswerResolveInfos.size());
        for (ResolveInfo resolveInfo : broswerResolveInfos) {
            allBrowsers.add(resolveInfo.activityInfo.packageName);
        }
        return allBrowsers;
    }

    private static Intent getPreferred(List<String> allBrowsers, String url) {
        Intent intent = null;
        if (allBrowsers != null && allBrowsers.size() > 0) {
            for (String pkg : sPreferredBrowsers) {
                String preferred = getPreferredBrowser(allBrowsers, pkg);
                if (!TextUtils.isEmpty(preferred)) {
                    intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    intent.setPackage(preferred);
                    break;
                }
            }
        }
        return intent;
    }

    private static String getPreferredBrowser(List<String> allBrowsers, String preferredBrowser) {
        if (!TextUtils.isEmpty(preferredBrowser)) {
            for (String pkg : allBrowsers) {
                if (pkg.startsWith(preferredBrowser)) {
                    return pkg;
                }
            }
        }
        return null;
    }

    public static Intent getPreferredBrowserIntent(Context context, String url) {
        Intent resultIntent = getPreferred(getAllBrowsers(context), url);
        // A plain VIEW intent lets the system choose when nothing in the list is installed or the
        // pinned package cannot resolve the intent as a default activity.
        if (resultIntent == null || context.getPackageManager().resolveActivity(resultIntent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            return new Intent("android.intent.action.VIEW", Uri.parse(url));
        }
        return resultIntent;
    }
}
