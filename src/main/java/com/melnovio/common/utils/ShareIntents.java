/*
 * Builds plain-text share intents and email intents for the app. Share text is the app name plus a
 * fixed sentence, and the link is a store address ending in the package name. shareApp sends these
 * through a system chooser, and shareToPackage aims them at one package. getShareTargets and
 * shareWithTargets sort share activities and turn a list of them into a chooser.
 */
package com.melnovio.common.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.app.ShareCompat;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.BaseApp;
import com.melnovio.common.ResourceIds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShareIntents {
    public static Intent createEmailIntent(Context context, String email, String subject, String msg) {
        // The mailto URI carries no address; the recipient goes in EXTRA_EMAIL as a one-element
        // array.
        Uri data = new Uri.Builder().scheme("mailto").build();
        return new Intent("android.intent.action.SENDTO").setData(data).putExtra("android.intent.extra.EMAIL", new String[]{email}).putExtra("android.intent.extra.SUBJECT", subject).putExtra("android.intent.extra.TEXT", msg);
    }

    public static Intent createEmailChooser(Context context, String email, String subject, String msg) {
        Intent intent = new ShareCompat.IntentBuilder(context).setType("message/rfc822").addEmailTo(email).setSubject(subject).setText(msg).getIntent();
        return Intent.createChooser(intent, "Send mail...");
    }

    private static List<List<ResolveInfo>> getShareTargets() {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        List<List<ResolveInfo>> lists = new ArrayList();
        // Queries every activity that accepts a plain-text ACTION_SEND, using the application
        // context from BaseApp.
        PackageManager pm = BaseApp.getAppContext2().getPackageManager();
        List<ResolveInfo> resInfos_all = pm.queryIntentActivities(intent, 0);

        List<ResolveInfo> resInfos_visible = new ArrayList();
        Iterator<ResolveInfo> it = resInfos_all.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            ResolveInfo resInfo = it.next();
            LogUtils.e("+++", resInfo.activityInfo.packageName);
            // Bluetooth and NFC packages are dropped from both lists. The other listed packages,
            // and any package whose name contains the listed substring, move from the full list to
            // the preferred one. All others stay in the full list.
            if (resInfo.activityInfo.packageName.equals("com.android.bluetooth") || resInfo.activityInfo.packageName.equals("com.android.nfc") || resInfo.activityInfo.packageName.equals("com.facebook.katana") || resInfo.activityInfo.packageName.equals("com.google.android.apps.plus") || resInfo.activityInfo.packageName.equals("com.facebook.orca") || resInfo.activityInfo.packageName.contains("whatsapp") || resInfo.activityInfo.packageName.equals("com.twitter.android")) {
                if (resInfo.activityInfo.packageName.equals("com.android.bluetooth") || resInfo.activityInfo.packageName.equals("com.android.nfc")) {
                    it.remove();
                } else {
                    resInfos_visible.add(resInfo);
                    it.remove();
                }
            }
        }

        // The preferred list always ends with a null entry, so code walking it must skip that
        // element. Index 0 holds the preferred targets and index 1 the remaining ones.
        resInfos_visible.add(null);
        lists.add(resInfos_visible);
        lists.add(resInfos_all);

        return lists;
    }

    public static String getShareText() {
        String text = null;
        // text starts as null, so the builder always runs and the result is the app name followed
        // directly by the fixed sentence.
        if (TextUtils.isEmpty(text)) {
            StringBuilder builder = new StringBuilder();
            text = builder.append(BaseApp.getAppContext2().getResources().getString(ResourceIds.StringRes.app_name)).append("- The safest & fastest VPN proxy service. Unblock any sites! Encrypt network channel! No logs!\nNo configuration! One-tap connection! High-speed Line! No Ads & Totally Free!\nRecommend it to everyone! Try it Now! ").toString();
        }

        return text;
    }

    public static String getStoreLink() {
        String link = null;
        if (TextUtils.isEmpty(link)) {
            StringBuilder builder = new StringBuilder();
            // Appends the runtime package name from BaseApp's context to the store prefix.
            link = builder.append("https://play.google.com/store/apps/details?id=").append(BaseApp.getAppContext2().getPackageName()).toString();
        }

        return link;
    }

    public static void shareApp(final Activity context) {
        Intent shareIntent = new Intent();
        shareIntent.setAction("android.intent.action.SEND");
        String text = getShareText();
        String link = getStoreLink();
        // The link follows a "Download link:" label placed directly after the share text, with no
        // separator.
        shareIntent.putExtra("android.intent.extra.TEXT", text + "Download link:" + link);
        shareIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(shareIntent, "Share To"));
    }

    private static void shareToPackage(Context cxt, String packageName) {
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setPackage(packageName);
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.SUBJECT", "Subject Here");
        // Resolves first so the intent is started only when an installed activity in that package
        // handles it; otherwise the install tip is shown as a toast.
        boolean isIntentSafe = shareIntent.resolveActivity(cxt.getPackageManager()) != null;
        if (isIntentSafe) {
            String link = getStoreLink();
            String text = getShareText();
            // Here the link follows the share text with no label.
            shareIntent.putExtra("android.intent.extra.TEXT", text + link);
            cxt.startActivity(shareIntent);
        } else {
            ToastUtils.showText(cxt, cxt.getResources().getString(ResourceIds.StringRes.install_app_tips));
        }

    }

    /**
     * The list must be non-empty and hold no null entries. The first explicit intent becomes the
     * chooser's main intent and the rest are offered as extra initial intents, so an empty list
     * fails at remove(0).
     */
    public static void shareWithTargets(List<ResolveInfo> resInfoList, final Context context, String title, String text) {
        List<Intent> targetedShareIntents = new ArrayList();
        Intent shareIntent = (new Intent("android.intent.action.SEND")).setType("text/plain");
        Iterator iterator = resInfoList.iterator();

        while (iterator.hasNext()) {
            ResolveInfo resolveInfo = (ResolveInfo) iterator.next();
            String packageName = resolveInfo.activityInfo.packageName;
            Intent targetedShareIntent = (new Intent("android.intent.action.SEND")).setType("text/plain");
            targetedShareIntent.putExtra("android.intent.extra.TEXT", text);
            targetedShareIntent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
            targetedShareIntents.add(targetedShareIntent);
        }

        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), title);
        chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", targetedShareIntents.toArray(new Parcelable[0]));
        context.startActivity(chooserIntent);
    }

    public static void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
    }
}
