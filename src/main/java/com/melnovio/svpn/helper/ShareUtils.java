/*
 * Share helpers built on ACTION_SEND plain-text intents. They copy text to the clipboard, or send
 * a promotional message plus a store link through the system chooser, to one package, or to a
 * given list of targets. The share text and the link are built fresh from the app's name and
 * package on every call. queryShareTargets splits the installed send targets into a set-aside
 * group and the rest.
 */
package com.melnovio.svpn.helper;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.BaseApp;
import com.melnovio.common.utils.RxErrorUtils;
import com.melnovio.svpn.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShareUtils {

    public static void copyToClipboard(Context context, String content) {
        try {
            ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("", content);
            cmb.setPrimaryClip(clipData);
            ToastUtils.showAppResource(R.string.tips_copied);
        } catch (Throwable throwable) {
            // Any throwable, including one from a null clipboard service, ends here, so no copied
            // tip is shown.
            RxErrorUtils.ignoreErrorSilently(throwable);
        }
    }

    /**
     * 查询分享的app列表
     */
    private static List<List<ResolveInfo>> queryShareTargets() {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        final PackageManager pm = BaseApp.getInstance().getPackageManager();
        List<List<ResolveInfo>> list = new ArrayList<>();
        final List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        final List<ResolveInfo> removeList = new ArrayList<>();
        for (Iterator<ResolveInfo> iterator = activities.iterator(); iterator.hasNext(); ) {
            ResolveInfo info = iterator.next();
            LogUtils.e("+++", info.activityInfo.packageName);
            // A fixed set of packages, matched by exact name and one by substring, is taken out of
            // the general list. The two system transports among them are dropped, and the rest are
            // kept apart in removeList.
            if (info.activityInfo.packageName.equals("com.android.bluetooth")
                    || info.activityInfo.packageName.equals("com.android.nfc")

                    || info.activityInfo.packageName.equals("com.facebook.katana")
                    || info.activityInfo.packageName.equals("com.google.android.apps.plus")
                    || info.activityInfo.packageName.equals("com.facebook.orca")
                    || info.activityInfo.packageName.contains("whatsapp")
                    || info.activityInfo.packageName.equals("com.twitter.android")) { // 需要单独处理的包

                if (info.activityInfo.packageName.equals("com.android.bluetooth")
                        || info.activityInfo.packageName.equals("com.android.nfc")) { // 不需要的包
                    // iterator.remove is used instead of removing from the list, which would throw
                    // ConcurrentModificationException on the next step.
                    iterator.remove();
                } else {
                    removeList.add(info);
                    iterator.remove();
                }

            }
        }

        removeList.add(null);
        // Index 0 holds the set-aside targets and index 1 the remaining ones.
        list.add(removeList);
        list.add(activities);
        return list;
    }

    public static void share(final Activity activity) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        String shareText = getShareText();
        // The link goes after a label with no separator, right after the text's trailing space.
        shareText = shareText + "Download link:" + getStoreLink();
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.setType("text/plain");
        activity.startActivity(Intent.createChooser(shareIntent, "Share To"));
    }

    private static void shareToPackage(Context context, String packageName) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setPackage(packageName);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");

        // Check if there is an application installed to handle the intent
        if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
            String shareText = getShareText();
            // Unlike share, the link follows the text with no label.
            shareText = shareText + getStoreLink();
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            context.startActivity(shareIntent);
        } else {
            ToastUtils.showText(context, context.getResources().getString(R.string.install_app_tips));
        }
    }


    public static void shareWithApps(
            final List<ResolveInfo> ftargets,
            final Context ctx,
            final String shareTitle,
            final String shareText) {
        List<Intent> targetedShareIntents = new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        for (ResolveInfo target : ftargets) {
            final String packageName = target.activityInfo.packageName;
            Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
            targetedShareIntent.setType("text/plain");
            targetedShareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            targetedShareIntent.setComponent(new ComponentName(packageName, target.activityInfo.name));
            targetedShareIntents.add(targetedShareIntent);
        }

        // The first intent becomes the chooser's main target and the rest are offered as extra
        // initial intents. ftargets must therefore be non-empty, because remove(0) on an empty
        // list throws IndexOutOfBoundsException. shareText goes into every intent, while
        // shareTitle is only the chooser title.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), shareTitle);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
        ctx.startActivity(chooserIntent);
    }

    public static void onShareResult(int activtyId, int resultId, Intent data) {
    }

    public static String getShareText() {
        String shareText;
        shareText = null;
        // shareText starts as null, so this branch always runs and the result is the app name
        // followed by a fixed sentence.
        if (TextUtils.isEmpty(shareText)) {
            String appName = BaseApp.getInstance().getResources().getString(R.string.app_name);
            shareText = appName + "- The safest & fastest VPN proxy service. Unblock any sites! Encrypt network channel! No logs!\nNo configuration! One-tap connection! High-speed Line! No Ads & Totally Free!\nRecommend it to everyone! Try it Now! ";
        }
        return shareText;
    }

    public static String getStoreLink() {
        String link;
        link = null;
        // link is always empty here, which gives the store details page for this app's package
        // name.
        if (TextUtils.isEmpty(link)) {
            link = "https://play.google.com/store/apps/details?id=" + BaseApp.getInstance().getPackageName();
        }
        return link;
    }
}
