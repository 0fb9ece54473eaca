/*
 * Static helpers for launching the app's main activity, opening links, formatting dates and
 * durations, filtering lists by keyword, and a few UI measurements. The launch path runs through
 * createLaunchIntent, which stores an ad-jump flag and an optional Bundle under the keys
 * "isAdJump" and "startArgs". isAdJump and getStartArgs read those same keys back on the receiving
 * side, so the key strings must stay in step. startActivity launches that intent directly, while
 * startActivityInTop hands it to an already running main activity through IntentCallback. Several
 * helpers return an empty string, null or false instead of throwing.
 */
package com.melnovio.common.utils;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.entity.ThirdAppInfo;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.ResourceUtils;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.BaseApp;
import com.melnovio.common.ResourceIds;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.web.WebViewActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * 工具类
 */
public class AppUtils {

    public static Pattern EMAIL_PATTERN = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");

    /**
     * Launches the main activity with the extras from createLaunchIntent, then records the launch
     * on BaseApp. The mark comes after startActivity, so if starting throws it is never set.
     */
    public static void startActivity(Context context, boolean isAdJump, @Nullable Bundle startArgs) {
        context.startActivity(createLaunchIntent(context, isAdJump, startArgs));
        BaseApp.getInstance().markMainLaunched();
    }

    /**
     * 去除字符串中的标点符号（包括中文标点）
     *
     * @param src
     * @return
     * @throws PatternSyntaxException
     */
    public static String removePunctuation(String src) throws PatternSyntaxException {
        // The character class covers ASCII punctuation plus full-width Chinese marks. ASCII
        // hyphen, underscore and the straight double quote are not in it and survive. For example
        // "Hi, there!" becomes "Hi there" after removal and trim().
        String regEx = "[`~!@#$%^&*()+=|{}':;\\\\,\\[\\].<>/?！￥…&（）—【】‘；：”“’。，、？]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(src);
        return m.replaceAll("").trim();
    }

    public static boolean isValidEmail(String emailStr) {
        // An empty string is rejected quietly, without the toast shown for other mismatches.
        if ("".equals(emailStr)) return false;
        Matcher matcher = EMAIL_PATTERN.matcher(emailStr);
        // On a mismatch it logs the input and shows an invalid-email toast from the application
        // context, so callers get user feedback as a side effect of validating.
        if (!matcher.matches()) {
            LogUtils.i("email not matcher = " + emailStr);
            ToastUtils.showResText(BaseApp.getAppContext2(), ResourceIds.StringRes.email_invalida_tips);
            return false;
        }
        return true;
    }

    /**
     * 清理dns缓存
     *
     * @throws NoSuchFieldException
     * @throws IllegalAccessException
     */
    public static void clearDnsCache(String hostName) throws NoSuchFieldException, IllegalAccessException {
        // Reads the private static addressCache of InetAddress by reflection. If that field, or
        // the type and cache fields of its class, are absent, the method throws
        // NoSuchFieldException rather than failing quietly.
        Field acf = InetAddress.class.getDeclaredField("addressCache");
        acf.setAccessible(true);
        Object addressCache = acf.get(InetAddress.class);//拿到cacheMap缓存
        Class<?> cachec = addressCache.getClass();
        Field cf = cachec.getDeclaredField("type");
        Field chf = cachec.getDeclaredField("cache");
        cf.setAccessible(true);
        chf.setAccessible(true);
        Map<String, Object> cache = (Map<String, Object>) chf.get(addressCache);
        System.out.println(cache);
        // Removing the hostName key drops only that entry; other cached entries stay.
        if (cache != null) {
            cache.remove(hostName);
        }
    }


    /**
     * Builds the intent shared by startActivity and startActivityInTop. The extra keys set here
     * are the ones isAdJump and getStartArgs read back.
     */
    private static Intent createLaunchIntent(Context context, boolean isAdJump, @Nullable Bundle startArgs) {
        Intent intent = new Intent(context, BaseApp.mainActivityClass);
        intent.putExtra("isAdJump", isAdJump);
        // startArgs is attached only when present, so getStartArgs yields null for a launch
        // without it.
        if (startArgs != null) {
            intent.putExtra("startArgs", startArgs);
        }
        int flags;
        // With CLEAR_TOP, activities above an existing main activity in the task are finished
        // rather than a new copy being stacked on top.
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
        intent.setFlags(flags);
        return intent;
    }


    public static String formatDate(Date d, String formatString) {
        // Uses the default locale and time zone, unlike formatDateUtc8. Only format() sits inside
        // the try, and any exception there yields an empty string.
        SimpleDateFormat myFmt2 = new SimpleDateFormat(formatString);
        String temp_t = "";
        try {
            myFmt2.setLenient(false);
            temp_t = myFmt2.format(d);
        } catch (Exception localException) {
        }

        return temp_t;
    }

    public static int dipToPx(Context context, float dip) {
        // Rounds to the nearest pixel: 10 dip at density 2.75 gives 27.5 + 0.5 = 28.0, which is
        // cast to 28.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dip * scale + 0.5f);
    }


    /**
     * 把秒转成 时间格式 00:00:00，当数据小于10的时候前面自动补0
     * @param second
     * @return
     */
    public static String formatTimeColon(long second) {
        // Splits seconds into hours, minutes and seconds, padding each value below 10 with a zero.
        // For example 3725 becomes 62 minutes and 5 seconds, then 1 hour 2 minutes, printed as
        // "01:02:05". Hours are not capped, so 360000 prints "100:00:00".
        long hours = 0 , minutes = 0 , seconds = 0;
        if (second >= 60) {
            minutes = second / 60;// 分
            second = second % 60; // 秒
        }
        if (minutes >= 60) {
            hours = minutes / 60;// 时
            minutes = minutes % 60;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(hours < 10 ? "0" + hours : hours + "").append(":");
        sb.append(minutes < 10 ? "0" + minutes : minutes + "").append(":");
        sb.append(second < 10 ? "0" + second : second + "");
        return sb.toString();
    }

    public static String formatTimeUnits(long microSecond) {
        long hour = 0, minute, second;
        // The input is divided by 1000 first and the remainder is dropped, so 3725999 becomes 3725
        // and prints "01h 02m 05s".
        long mSecond = microSecond / 1000;

        second = mSecond;
        if (second >= 60) {
            minute = second / 60;           // 分
            second  = second % 60;          // 秒
        } else {
            minute = 0;
        }
        if (minute >= 60) {
            hour = minute / 60;             // 时
            minute = minute % 60;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(hour < 10 ? "0" + hour : hour + "").append("h ");
        sb.append(minute < 10 ? "0" + minute : minute + "").append("m ");
        sb.append(second < 10 ? "0" + second : second + "").append("s");
        return sb.toString();
    }

    /** 利用给定的日期格式化当前日期 */
    public static String formatNow(String pattern) {
        return formatDate(new Date(), pattern);
    }

    /**
     * 返回时区id： 中国为“Asia/Shanghai”
     * @return
     */
    public static String getTimeZoneId() {
        // Returns the device's default zone id, which follows the device settings; formatDateUtc8
        // is the helper that pins GMT+08:00.
        return TimeZone.getDefault().getID();
    }

    // 按屏幕宽度等比计算 imageView 的高度
	public static ViewGroup.LayoutParams computeImageLayoutParams(Context context, ImageView mImageView, int imgWidth, int imgHeight, int leftAd ) {
		// The context must be a BaseActivity; any other context fails the cast with
		// ClassCastException.
		Display display = ((com.melnovio.common.base.BaseActivity)context).getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		int screenWidth = outMetrics.widthPixels;
        //如果有左右边距
        if(leftAd!=0){
            // leftAd is taken in dp, converted, and subtracted once from the full screen width.
            screenWidth =outMetrics.widthPixels-com.tordevio.core.util.AppUtils.dpToPx(context, leftAd);
        }
		ViewGroup.LayoutParams params = mImageView.getLayoutParams();
		// Keeps the image's aspect ratio at the available width: 1080 px with a 600x300 image
		// gives 1080 * 300 / 600 = 540. Integer math truncates, and an imgWidth of 0 throws
		// ArithmeticException. The view's own LayoutParams object is changed in place, and its
		// width is left as it was.
		params.height = screenWidth * imgHeight / imgWidth;
		return params;
	}

    public static String readAssetText(Context context, String jsonPath) {
        StringBuilder buf = new StringBuilder();
        AssetManager assets = context.getAssets();
        // try-with-resources closes the asset stream even when reading fails.
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(
                    assets.open(jsonPath), StandardCharsets.UTF_8))) {
            String line;
            while ((line = bf.readLine()) != null) {
                // readLine strips line breaks and none are added back, so lines are joined end to
                // end. That suits JSON but loses the line structure of other text.
                buf.append(line);
            }
        } catch (IOException e) {
            // On IOException, the text read so far, possibly empty, is returned instead of an
            // exception.
            LogUtils.w("getJson error > " + e);
        }
        return buf.toString();
    }

    public static String formatDateUtc8(Date d, String formatString) {
        // Locale.ROOT and a fixed GMT+08:00 zone make the output independent of device settings.
        // Format errors yield an empty string.
        SimpleDateFormat myFmt2 = new SimpleDateFormat(formatString, Locale.ROOT);
        String temp_t = "";
        try {
            myFmt2.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
            myFmt2.setLenient(false);
            temp_t = myFmt2.format(d);
        } catch (Exception localException) {
        }

        return temp_t;
    }
    public static Bundle getStartArgs(Intent intent) {
        // Reads the Bundle stored under "startArgs" by createLaunchIntent. A null intent or a
        // missing extra gives null.
        return intent == null ? null : intent.getBundleExtra("startArgs");
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // Looks up the platform's status_bar_height dimen in the android package and returns it in
        // pixels.
        int resourceId = resources.getIdentifier("status_bar_height",
                "dimen", "android");
        int statusBarHeight = resources.getDimensionPixelSize(resourceId);
        return statusBarHeight;
    }

    public static void openLiveChat(Context context) {
        // The chat address comes from a string resource and opens inside the app's
        // WebViewActivity.
        WebViewActivity.start(context, ResourceUtils.getString(ResourceIds.StringRes.live_chat_url));
    }

    public static boolean isAdJump(@Nullable Intent intent) {
        // Defaults to false for a null intent or one without the extra.
        return intent != null && intent.getBooleanExtra("isAdJump", false);
    }

    public static boolean isKeyguardLocked() {
        Context context = BaseApp.getAppContext2();
        // Uses the application context, so it can be called without an Activity. A missing
        // KeyguardManager counts as unlocked.
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        if (keyguardManager == null) return false;
        return keyguardManager.isKeyguardLocked();
    }

    /**
     * Implemented by the main activity to receive a fresh launch intent while it is already
     * running. startActivityInTop delivers the intent only when the activity implements this.
     */
    public interface IntentCallback {
        void handleIntent(Intent intent);
    }

    public static boolean isSvpnApp() {
        String packgeName = com.tordevio.core.util.AppUtils.getPackageName();
        if ("com.melnovio.svpn".equals(packgeName)) return true;
        return false;
    }

    public static List<ThirdAppInfo> filterApps(String keyWord,List<ThirdAppInfo> mApps){
        // A null or empty input list returns null, not an empty list, so callers must null-check
        // the result.
        if (CollectionUtils.isEmpty(mApps)) return null;
        List<ThirdAppInfo> copyList = new CopyOnWriteArrayList<>();

        // keyWord is compiled as a regular expression, so characters such as '.' or '(' act as
        // regex syntax. An invalid pattern throws PatternSyntaxException.
        Pattern p = Pattern.compile(keyWord);

        for (ThirdAppInfo ai : mApps) {
            if(ai == null){
                continue;
            }
            // Each title is tested both as is and lowercased, so a lowercase keyword also finds
            // capitalised titles. For example "map" misses "Maps" but matches its lowercase form
            // "maps". An uppercase keyword gets no such help.
            Matcher m = p.matcher(ai.getAppTitle());
            Matcher m2 = p.matcher(ai.getAppTitle().toLowerCase());
            if (m.find() || m2.find()) {
                copyList.add(ai);
            }
        }
        return copyList;
    }

    /**
     * Uses the same regex and lowercase matching as filterApps, applied to each region's name.
     * Null or empty input returns null, and null entries are skipped.
     */
    public static List<RegionList.Region> filterRegions(String keyWord,List<RegionList.Region> listEntities){
        if (CollectionUtils.isEmpty(listEntities)) return null;
        List<RegionList.Region> copyList = new CopyOnWriteArrayList<>();

        Pattern p = Pattern.compile(keyWord);
        for (RegionList.Region ai : listEntities) {
            if(ai == null){
                continue;
            }
            Matcher m = p.matcher(ai.name);
            Matcher m2 = p.matcher(ai.name.toLowerCase());
            if (m.find() || m2.find()) {
                copyList.add(ai);
            }
        }
        return copyList;
    }

    /**
     * Tries appUri first and falls back to httpUrl. It returns true once either startActivity call
     * succeeds.
     */
    public static boolean openUri(Context context, @Nullable String appUri, @Nullable String httpUrl) {

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK allows starting from a non-Activity context such as the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        boolean success = false;

        if (!TextUtils.isEmpty(appUri)) {
            try {
                intent.setData(Uri.parse(appUri));
                PackageManager pm = context.getPackageManager();
                // The app link is started only if some activity resolves it, so a missing target
                // app falls through to the web URL instead of throwing.
                ResolveInfo info = pm.resolveActivity(intent, 0);
                if (info != null) {
                    context.startActivity(intent);
                    success = true;
                } else {
                    /** 应用内跳转失败转入网页跳转 */
                }
            } catch (Throwable tr) {
                // A failure in the app-link step is recorded, and the web fallback still runs
                // because success stays false.
                AnalyticsLogger.getInstance().recordException2(tr);
            }

        }
        if ((!success) && !TextUtils.isEmpty(httpUrl)) {
            try {
                // Reuses the same intent and flags and replaces only the data. The web URL is
                // started without a resolve check, so a missing handler lands in the catch.
                intent.setData(Uri.parse(httpUrl));
                context.startActivity(intent);
                success = true;
            } catch (Throwable tr) {
                AnalyticsLogger.getInstance().recordException2(tr);
            }
        }

        return success;
    }

    /**
     * 用浏览器打开 url
     *
     * parameter Context and url
     * return true only when the ACTION_VIEW intent was resolved and started.
     */
    public static boolean openUrlInBrowser(Context context, String url) {
        // Prefers any handler for ACTION_VIEW on the URL. If none resolves, it targets the default
        // browser app through a main selector intent that carries the URL as data.
        try {
            Uri uri = Uri.parse(url);
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            webIntent.setData(uri);
            PackageManager packageManager = context.getPackageManager();
            ResolveInfo resolveInfo = packageManager.resolveActivity(webIntent, 0);
            if (resolveInfo != null) {
                context.startActivity(webIntent);
                return true;
            }

            Intent browserIntent = Intent.makeMainSelectorActivity(
                    Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER);
            browserIntent.setData(uri);
            resolveInfo = packageManager.resolveActivity(browserIntent, 0);
            if (resolveInfo != null) {
                context.startActivity(browserIntent);
            }
        } catch (Throwable throwable) {
            // Any parse or start failure is printed, and control falls through to the final
            // return.
            throwable.printStackTrace();
        }
        return false;
    }

    public static void startActivityInTop(Context context, boolean isAdJump, @Nullable Bundle startArgs) {
        // Looks up a running main activity. If none is found, or it does not implement
        // IntentCallback, nothing happens and no activity is started; context only feeds
        // createLaunchIntent.
        Activity activity = (Activity) ActivityStack.getInstance().findActivity(BaseApp.mainActivityClass);
        if (activity instanceof IntentCallback) {
            ((IntentCallback) activity).handleIntent(createLaunchIntent(context, isAdJump, startArgs));
        }
    }

    public static void setGradientText(TextView textView, int topColor, int endColor) {
        // The gradient runs horizontally across an estimated text width of text size times
        // character count. CLAMP keeps endColor for any pixels beyond that estimate.
        int[] colors = {topColor, endColor};
        float[] position = {0.0f, 1.0f};
        // 设置渐变 的起始颜色
        // x0,y0,x1,y1,colors,position,titleMode
        LinearGradient linearGradient = new LinearGradient(0, 0,
                textView.getPaint().getTextSize() * textView.getText().length(), 0, colors, position,
                Shader.TileMode.CLAMP);
        // The shader stays on the view's Paint until it is replaced; invalidate forces a redraw so
        // the gradient shows at once.
        textView.getPaint().setShader(linearGradient);
        textView.invalidate();
    }

    @Deprecated
    public static void startActivitySimple(Context context, boolean isAdJump) {
        // Same as startActivity with no start arguments.
        startActivity(context, isAdJump, null);
    }
}
