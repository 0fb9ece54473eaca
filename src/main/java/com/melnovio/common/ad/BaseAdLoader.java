/*
 * Abstract base for ad units. It keeps the request, report info and ad source of one loader.
 * canLoad runs a subclass's loadInternal behind a catch-all, and run marks a loader bad when it is
 * not ready. Analytics event names come from splash-or-main helpers and subclass prefixes.
 * jumpToAdActivity and jumpToMain are navigation helpers for showing an ad and returning to the
 * main screen.
 */
package com.melnovio.common.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.BaseApp;
import com.melnovio.common.R;
import com.melnovio.common.ad.activity.CustomAdActivity;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.utils.AppUtils;

/**
 * ==================== Ad Loader 基类 ====================
 */
public abstract class BaseAdLoader implements AdUnit {
    /**
     * Set once by cleanup and never cleared here; volatile so other threads see it through
     * isDestroyed.
     */
    private volatile boolean destroyed = false;
    protected AdRequestInfo requestParams;
    protected AdLoadInfo reportInfo;
    protected AdsInfo.AdListBean.AdSourceBean adSource;

    /**
     * Null or empty names are skipped, so a subclass returning "" from getStartEvent or
     * getSuccessEvent logs nothing.
     */
    private void reportEvent(@Nullable String eventName) {
        if (!TextUtils.isEmpty(eventName)) {
            AnalyticsLogger.getInstance().logEvent(eventName);
        }
    }

    /**
     * Must run before reportInfo is used. It also writes the ad type into the request as its cache
     * key.
     */
    protected AdLoadInfo prepare(AdRequestInfo requestParams, String unitName, String adType) {
        this.requestParams = requestParams;
        requestParams.setCacheKey(adType);
        this.reportInfo = new AdLoadInfo(unitName, adType, requestParams.getAdScene());
        return reportInfo;
    }

    @Override
    public abstract boolean show(@Nullable Activity hostActivity, String placement, AdRequestInfo loadParam);

    @Override
    public final void showInLayout(AdsInfo.AdListBean.AdSourceBean adSource, FrameLayout container) {
        // The source is stored before onShow, so getAdSource already returns it inside onShow. By
        // default onShow does nothing.
        this.adSource = adSource;
        this.onShow(adSource, container);
    }

    protected void onShow(AdsInfo.AdListBean.AdSourceBean adSource, FrameLayout container) {
    }

    @Override
    public AdsInfo.AdListBean.AdSourceBean getAdSource() {
        return adSource;
    }

    public String getDebugInfo() {
        return "";
    }

    /**
     * A splash loader logs "Ads_splash_load" and any other loader "Ads_main_load"; the two helpers
     * below follow the same split.
     */
    protected final String loadEventName() {
        return isSplash() ? "Ads_splash_load" : "Ads_main_load";
    }

    protected final String loadFailEventName() {
        return isSplash() ? "Ads_splash_load_fail" : "Ads_main_load_fail";
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    protected final String loadSuccessEventName() {
        return isSplash() ? "Ads_splash_load_success" : "Ads_main_load_success";
    }


    /**
     * True means only that loadInternal returned without throwing, not that an ad arrived. The
     * default loadInternal is empty, so canLoad is true whenever a source is set.
     */
    @Override
    public final boolean canLoad(@Nullable Context ctx) {
        AdsInfo.AdListBean.AdSourceBean source = getAdSource();
        if (source == null) {
            return false;
        }

        try {
            Context safeContext = resolveContext(ctx);
            loadInternal(safeContext, source);
            return true;
        } catch (Throwable t) {
            // A throw from onLoadException is swallowed too, so canLoad never throws.
            try {
                this.onLoadException(source, t);
            } catch (Throwable ignored) {
            }
            return false;
        }
    }

    @Override
    public void cleanup() {
        this.destroyed = true;
    }

    protected void onReset() {
    }

    @Nullable
    protected Context resolveContext(@Nullable Context ctx) {
        if (ctx != null) {
            return ctx;
        }
        Context context = this.getContext();
        return context != null ? context : FobApp.getAppContext();
    }

    @Nullable
    protected Activity resolveActivity(Activity activity) {
        if (activity != null) {
            return activity;
        }
        Context context = this.getContext();
        return context instanceof Activity ? (Activity) context : null;
    }

    @Nullable
    protected abstract Context getContext();

    protected boolean isDestroyed() {
        return destroyed;
    }

    protected void loadInternal(@Nullable Context context, @NonNull AdsInfo.AdListBean.AdSourceBean source) throws Throwable {
    }

    protected void onLoadException(AdsInfo.AdListBean.AdSourceBean source, Throwable t) {

    }

    public String getTag() {
        return "";
    }

    protected void jumpToAdActivity(String adData) {
        Intent intent = CustomAdActivity.newIntent(FobApp.getAppContext(), adData);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ((Activity) ActivityStack.getInstance().getTopContext()).startActivity(intent);
        // Math.random() is in [0,1), so r is 0 to 9. The odd values 1, 3, 5, 7 and 9 pick the top
        // animation and the rest pick the left, about half each.
        int r = (int) (Math.random() * 10);
        if (r % 2 == 1) {
            ((Activity) ActivityStack.getInstance().getTopContext()).overridePendingTransition(R.anim.top_in, R.anim.top_out);
        } else {
            ((Activity) ActivityStack.getInstance().getTopContext()).overridePendingTransition(R.anim.left_in, R.anim.left_out);
        }
    }


    /**
     * A loader that is not ready is marked bad and logs prefix_2 through reportFailWithCode. A
     * ready one has the bad mark cleared.
     */
    @Override
    public void run() {
        if (!isReady()) {
            this.setBad(true);
            reportFailWithCode("timeout", 2);
            LogUtils.i("mAd load fail source ==> " + adSource);
        } else {
            LogUtils.i("mAd load success source ==> " + adSource);
            this.setBad(false);
        }
    }


    /**
     * 加载开始的打印
     **/
    protected final void reportStart() {
        reportEvent(getStartEvent());
    }

    /**
     * The int code becomes the event suffix, e.g. 2 becomes "2".
     */
    protected final void reportFailWithCode(String from, int code) {
        reportFail(from, String.valueOf(code));
    }

    /**
     * 加载失败的打印
     **/
    protected final void reportFail(String from, String code) {
        // Without a prefix nothing is logged. Prefix "X" with code "2" logs "X_2"; the from
        // argument does not appear in the event.
        String prefix = getEventPrefix();
        if (TextUtils.isEmpty(prefix)) {
            return;
        }
        reportEvent(prefix + "_" + code);
    }

    /**
     * 加载成功的打印
     **/
    protected final void reportSuccess() {
        reportEvent(getSuccessEvent());
    }

    protected abstract String getEventPrefix();

    protected abstract String getSuccessEvent();

    /**
     * Acts only for main-page requests. It starts the main screen from the top context, with the
     * request's extras, only when no main activity is already on the stack.
     */
    protected void jumpToMain(AdRequestInfo loadParam) {
        if (!loadParam.isMainPage()) {
            return;
        }
        LogUtils.i("jumpToMain ... ");
        boolean mainExists = ActivityStack.getInstance().containsActivity(BaseApp.mainActivityClass);
        if (!mainExists) {
            // 获取栈顶
            Context context = ActivityStack.getInstance().getTopContext();
            LogUtils.i("jumpToMain not exist MainActivity top Context => " + context);
            // 启动
            AppUtils.startActivity(context, true, loadParam.getExtras());
        } else {
            LogUtils.i("jumpToMain exist MainActivity ignore");
        }
    }

    protected abstract String getStartEvent();
}
