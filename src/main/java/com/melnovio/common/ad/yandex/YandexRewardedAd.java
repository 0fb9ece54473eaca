/*
 * Loads and shows one Yandex rewarded ad for a scene through the ExpiringAdLoader hooks. The load
 * path runs from loadInternal through the helper's shared init into loadWithConfig and a
 * RewardedLoadListener. On success, the listener caches the ad in the AdSlot together with a
 * generated reward key. show snapshots the ad, source and key, then attaches a
 * RewardedEventListener that reports display, click, dismissal and reward through analytics and
 * EventBus posts. The outer loading, showing and bad flags are shared with both listeners and gate
 * later loads and shows.
 */
package com.melnovio.common.ad.yandex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.ad.AdHolders;
import com.melnovio.common.ad.AdInitHelper;
import com.melnovio.common.ad.AdInitializer;
import com.melnovio.common.ad.AdLoadInfo;
import com.melnovio.common.ad.AdRequestInfo;
import com.melnovio.common.ad.AdSlot;
import com.melnovio.common.ad.BaseAdLoader2;
import com.melnovio.common.ad.ExpiringAdLoader;
import com.melnovio.common.ad.entity.AdsInfo;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.user.UserManager;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;

public class YandexRewardedAd extends ExpiringAdLoader {
    /**
     * Blocks re-entrant loads from the moment loadInternal commits until a load listener resets
     * it.
     */
    private boolean loading;
    /**
     * show returns false while this is set; the shown and impression events set it, and dismissal
     * or a new load clears it.
     */
    private boolean showing;
    private boolean bad;
    /**
     * Weak, so getContext and toString may return or print null once the context is gone.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Holds one loaded ad, its source and its reward key; cacheAd and show take the pair under
     * this object's lock.
     */
    private final AdSlot<RewardedAd> adCache = new AdSlot<>();

    public YandexRewardedAd(@Nullable Context context, String unitPlace, BaseAdLoader2 parent) {
        super(parent, unitPlace);
        contextRef = new WeakReference<>(context);
    }

    private void resetLoading() {
        loading = false;
    }

    private void markBad() {
        setBad(true);
    }

    private boolean hasAd(RewardedAd ad) {
        return ad != null;
    }

    private void cacheAd(RewardedAd ad, AdsInfo.AdListBean.AdSourceBean res, String uuid) {
        synchronized (adCache) {
            adCache.setWithScene(ad, res, uuid);
        }
    }

    /**
     * For example, scene home and unit u1 give yandex_rw_home_u1, used in logs and as the click
     * key.
     */
    private String buildAdKey(@NonNull AdsInfo.AdListBean.AdSourceBean res) {
        return String.format("%s_%s_%s_%s", getDebugInfo(), getTag(), scene, res.getUnit_id());
    }

    @Override
    protected String getStartEvent() {
        return loadEventName();
    }

    @Override
    protected String getSuccessEvent() {
        return loadSuccessEventName();
    }

    /**
     * The load-failure event name doubles as the prefix the base class reports with.
     */
    @Override
    protected String getEventPrefix() {
        return loadFailEventName();
    }

    @Override
    protected void loadInternal(@Nullable Context context, @NonNull AdsInfo.AdListBean.AdSourceBean res) throws Throwable {
        if (loading) {
            return;
        }
        // A cached ad is already ready, so no request is made.
        if (isReady()) {
            resetLoading();
            return;
        }
        // Returning before loading is set leaves later calls free to retry.
        if (context == null) {
            return;
        }
        // Setting this before the asynchronous init makes a second call return at the first check.
        loading = true;
        AdController.getInstance().markPlacementLoaded(scene, res.getUnit_id());
        reportLoadStart(res);

        // Init receives the application context; the loader in loadWithConfig uses the original
        // context.
        YandexAdHelper.initialize(context.getApplicationContext(),
                (success, code, msg) -> loadWithConfig(res, context, success, code, msg));
    }

    private void loadWithConfig(AdsInfo.AdListBean.AdSourceBean res, @NonNull Context context, boolean success,
                                String code, String msg) {
        // When destroyed during init, only the loading flag is reset and nothing is requested or
        // reported.
        if (isDestroyed()) {
            new RewardedLoadListener(res).markNotLoading();
            return;
        }
        // A failed init is reported through onError2, which also marks this loader bad.
        if (!success) {
            new RewardedLoadListener(res).onError2(code, msg);
            return;
        }

        RewardedLoadListener listener = null;
        try {
            RewardedAdLoader loader = new RewardedAdLoader(context);
            listener = new RewardedLoadListener(res);
            loader.setAdLoadListener(listener);
            AdRequestConfiguration.Builder builder = new AdRequestConfiguration.Builder(res.getUnit_id());
            // Bidding data is set only when a bid id is present.
            if (!TextUtils.isEmpty(res.getBid_id())) {
                builder.setBiddingData(res.getBid_id());
            }
            loader.loadAd(builder.build());
        } catch (Throwable e) {
            (listener == null ? new RewardedLoadListener(res) : listener).onAdFailedToLoad(YandexAdHelper.toRequestError(e));
        }
    }

    @Override
    protected void onLoadException(AdsInfo.AdListBean.AdSourceBean res, Throwable throwable) {
        // Runs the base handling first, then clears loading so a later load can start, and reports
        // the throwable.
        super.onLoadException(res, throwable);
        resetLoading();
        reportLoadFailure(res, throwable);
    }

    @Override
    protected void onShow(AdsInfo.AdListBean.AdSourceBean res, FrameLayout container) {
        super.onShow(res, container);
    }

    @Override
    public boolean show(@Nullable Activity context, String type, AdRequestInfo data) {
        RewardedAd ad;
        AdsInfo.AdListBean.AdSourceBean res;
        String uuid;
        // The ad, source and reward key are read together so they all belong to the same load.
        synchronized (adCache) {
            ad = adCache.getAd();
            res = adCache.getSource();
            uuid = adCache.getScene();
        }

        // Each failed check returns false before anything is reported or shown.
        if (!hasAd(ad)) {
            LogUtils.w("show ad but not any load....");
            return false;
        }
        if (showing) {
            return false;
        }
        Activity resolvedActivity = resolveActivity(context);
        if (resolvedActivity == null) {
            return false;
        }

        AdLoadInfo info = prepare(data, scene, type);
        reportShow(res, info);
        jumpToMain(data);
        // Attaching the listener before show ensures the shown and reward events reach it.
        ad.setAdEventListener(new RewardedEventListener(buildAdKey(res), uuid, res, data, ad, info));
        ad.show(resolvedActivity);
        // The slot releases the ad right after show; the event listener releases it again on its
        // terminal events.
        adCache.release(ad);
        AnalyticsLogger.getInstance().logEvent("Ads_rewarded_show_call");
        return true;
    }

    @Override
    public void prepare() {
    }

    @Override
    protected void doLoad() throws Throwable {
        // Removes the ad from the slot and detaches its listener, and releaseResources calls this
        // same step.
        YandexAdHelper.destroyRewarded(adCache.take());
    }

    @Override
    public void close() {
        AdController.getInstance().flush();
    }

    @Override
    public boolean isReady() {
        return hasAd(adCache.getAd());
    }

    @Override
    protected void releaseResources() throws Throwable {
        doLoad();
    }

    @Override
    public String getTag() {
        return "rw";
    }

    @Override
    public boolean isShowing() {
        return showing;
    }

    @Override
    public String getDebugInfo() {
        return YandexAdHelper.getSdkName();
    }

    @Override
    public boolean isBad() {
        return bad;
    }

    @Override
    public boolean isSplash() {
        // Case-insensitive, so Splash and SPLASH also match.
        return "splash".equalsIgnoreCase(scene);
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void setBad(boolean bad) {
        // Setting true also notifies load cancellation; setting false only clears the flag.
        this.bad = bad;
        if (bad) {
            notifyLoadCancelled();
        }
    }

    @Override
    @NonNull
    public String toString() {
        return "YandexRewarded{" +
                "mContext=" + contextRef.get() +
                ", unitPlace='" + scene + '\'' +
                ", mAdSourceBean=" + adSource +
                ", mIsBad=" + bad +
                '}';
    }

    @Override
    @androidx.annotation.Nullable
    protected Context getContext() {
        return contextRef.get();
    }

    /**
     * Acts both as the init listener and the SDK load listener. Every path through it clears
     * loading and reports, whether the outcome is an init error, a load error or a loaded ad.
     */
    private class RewardedLoadListener implements RewardedAdLoadListener, AdInitializer.DetailedInitListener {
        private final AdsInfo.AdListBean.AdSourceBean adSource;
        private final String adKey;

        public RewardedLoadListener(AdsInfo.AdListBean.AdSourceBean adInfo) {
            adKey = buildAdKey(adInfo);
            adSource = adInfo;
        }

        public void markNotLoading() {
            loading = false;
        }

        @Override
        public void onFinished(boolean success, String errorCode, String errorMsg) {
            // AdInitHelper gets this listener, whose onError2 handles init failures.
            AdInitHelper.dispatchError(this, success, errorCode, errorMsg);
        }

        @Override
        public void onError2(String errorCode, String errorMsg) {
            LogUtils.e(adKey + " onInitializeError => " + errorMsg);
            resetLoading();
            // Reported as yandex with code 2003 and a map holding the raw code and message.
            reportFailWithExtras(adSource, YandexAdHelper.getPlatform(),
                    YandexAdHelper.toErrorCodeRaw(errorCode, errorMsg),
                    errorMsg, YandexAdHelper.toErrorMapRaw(errorCode, errorMsg));
            EventBus.getDefault().post(new AdHolders.ExtraHolder(adSource, isSplash(), errorMsg));
            setBad(true);
        }

        @Override
        public void onAdFailedToLoad(@androidx.annotation.NonNull AdRequestError adRequestError) {
            LogUtils.i(adKey + " onAdFailedToLoad error => " + adRequestError);
            resetLoading();
            // For example, an SDK code 3 is reported as yandex, code 2004, with raw_error_code 3.
            reportFailWithExtras(adSource, YandexAdHelper.mapErrorCode(adRequestError),
                    YandexAdHelper.toErrorCode(adRequestError), adRequestError.getDescription(),
                    YandexAdHelper.toErrorMap(adRequestError));
            EventBus.getDefault().post(new AdHolders.ExtraHolder(adSource, isSplash(), adRequestError.getDescription()));
            setBad(true);
        }

        @Override
        public void onAdLoaded(@androidx.annotation.NonNull RewardedAd rewardedAd) {
            LogUtils.i(adKey + " onAdLoaded ");
            // Reward key derived from the user id, the current time and a random number
            String uuid = "" + (UserManager.getInstance().getUserId() + System.currentTimeMillis() + ((int) (Math.random() * 900.0) + 100));
            // The key is stored with the ad so that show can pass it to the event listener.
            cacheAd(rewardedAd, adSource, uuid);
            showing = false;
            resetLoading();
            reportLoadSuccess(adSource, YandexAdHelper.safeRewardedClassName(rewardedAd));
            // A successful load clears any earlier bad mark.
            setBad(false);
            recordUnit(adSource);
        }
    }

    /**
     * Handles display and reward events for the single ad passed to show. It holds its own ad
     * reference so that release can detach and null it independently of the slot.
     */
    private class RewardedEventListener implements RewardedAdEventListener {
        private final String adKey;
        private final AdsInfo.AdListBean.AdSourceBean adSource;
        private final AdRequestInfo callback;
        private final String rewardKey;
        private final int rewardAmount;
        private final AdLoadInfo info;
        private RewardedAd ad;

        public RewardedEventListener(String adId, String uuid, AdsInfo.AdListBean.AdSourceBean adInfo,
                                     AdRequestInfo adStatusListener, RewardedAd ad, AdLoadInfo info) {
            adKey = adId;
            rewardKey = uuid;
            adSource = adInfo;
            callback = adStatusListener;
            this.ad = ad;
            this.info = info;
            // Taken from the request info's priority, so the callback must not be null when the
            // listener is built.
            rewardAmount = adStatusListener.getPriority();
        }

        private void removeAd() {
            adCache.release(ad);
        }

        private void release() {
            removeAd();
            YandexAdHelper.destroyRewarded(ad);
            // Nulled so later callbacks no longer refer to the destroyed ad.
            ad = null;
        }

        private AdLoadInfo getAdInfo() {
            return info;
        }

        @Override
        public void onAdShown() {
            LogUtils.i(adKey + " onAdShown ");
            removeAd();
            showing = true;
            EventBus.getDefault().post(new AdHolders.PlainHolder(adSource, isSplash()));
            AnalyticsLogger.getInstance().logEvent("Ads_rewarded_show_call_success");
            reportShowSuccess(adSource, YandexAdHelper.getRewardedClassName(ad), getAdInfo());
        }

        @Override
        public void onAdFailedToShow(@NonNull AdError adError) {
            LogUtils.e("onAdError:" + adError.getDescription());
            reportShowFailWithCode(adSource, YandexAdHelper.safeRewardedClassName(ad),
                    getAdInfo(), 0, adError.getDescription());
            release();
        }

        @Override
        public void onAdImpression(@Nullable ImpressionData impressionData) {
            LogUtils.i(adKey + " onAdImpression ");
            showing = true;
        }

        @Override
        public void onAdClicked() {
            LogUtils.i(adKey + " onAdClicked ");
            Bundle bundle = new Bundle();
            // The click bundle uses the ad key as mainAd, and a separate event is logged per unit
            // id.
            bundle.putString("mainAd", adKey);
            bundle.putString("userId", String.valueOf(UserManager.getInstance().getUserIdText()));
            bundle.putString("ip", AppConfigManager.getInstance().getIpInfo().getIp());
            AnalyticsLogger.getInstance().logEventWithBundle("Ads_click", bundle);
            AnalyticsLogger.getInstance().logEvent("Ads_click-" + adSource.getUnit_id());
            EventBus.getDefault().post(new AdHolders.LoaderHolder(adSource, isSplash(), YandexRewardedAd.this));
        }

        @Override
        public void onAdDismissed() {
            LogUtils.i(adKey + "  onAdClosed");
            // Frees the ad, allows the next show and marks this loader bad. The RequestHolder is
            // posted with true as well as the callback.
            release();
            showing = false;
            markBad();
            EventBus.getDefault().post(new AdHolders.RequestHolder(adSource, isSplash(), true, callback));
        }

        @Override
        public void onRewarded(@NonNull Reward reward) {
            // Posts the scene, show type, reward key, SDK reward and amount, then reports through
            // reportClick with the same key. If this arrives after release has nulled ad, the
            // reported class name is the empty string.
            EventBus.getDefault().post(new AdHolders.AdLoadParams(scene, getAdInfo().getType(), rewardKey, reward, rewardAmount));
            reportClick(adSource, YandexAdHelper.getRewardedClassName(ad), rewardKey, getAdInfo());
        }
    }
}
