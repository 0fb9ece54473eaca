/*
 * Controls the earn-more-time banner inside a host view. It shows the available time, runs two
 * hint countdowns and turns taps on its two ad buttons into rewarded-ad requests or, when rewards
 * are not allowed, into preload requests. Each reward request is tagged with requestId.
 * onRewardTicket accepts only the matching result that is not yet rewarded, logs which kind of ad
 * was shown and posts an AdEvent carrying the Bundle stored by requestRewardTicket or
 * connectByReward. The banner starts hidden and becomes visible through updateVisibility for users
 * who are not VIP.
 */
package com.melnovio.svpn.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.melnovio.common.BaseApp;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.ad.RequestContext;
import com.melnovio.common.ad.scene.AdEventListener;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.connect.vpn.VpnState;
import com.melnovio.common.helper.LifecycleEventBus;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.user.UserManager;
import com.melnovio.svpn.R;
import com.melnovio.svpn.rewards.DelayedCountdown;
import com.melnovio.svpn.rewards.RewardCountdown;

import reward.RewardAdController;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EarnTimeBanner extends BaseBanner implements LifecycleEventObserver {

    private final ViewGroup rootGroup;
    private final TextView availableTimeView;

    private final TextView interstitialHintView;
    private final TextView videoHintView;

    /**
     * Caller state that arrives with a reward request and is handed back in the posted AdEvent;
     * the request methods write it, and onRewardTicket reads and clears it on the main thread.
     */
    private volatile Bundle stateAtoB = null;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DelayedCountdown interstitialCountdown;
    private final DelayedCountdown videoCountdown;
    private final String pageId;

    private final AdEventListener adScene;
    private final long tickMillis = TimeUnit.SECONDS.toMillis(1);

    /**
     * Changed only through setRewardAllowed; while it is false, button taps only preload ads.
     */
    private boolean canReward = false;
    /**
     * Tag that ties a reward result to the request that asked for it; it is replaced after each
     * accepted result, so a later event carrying the old tag is ignored.
     */
    private String requestId = UUID.randomUUID().toString();

    /**
     * Private: instances come from create or createForActivity. The root group stays hidden until
     * updateVisibility runs, and the available-time text follows the app module's LiveData while
     * owner is at least started.
     */
    private EarnTimeBanner(RequestContext context, LifecycleOwner owner, String fbPageId, View hostView) {
        super(hostView);
        pageId = fbPageId;
        rootGroup = (ViewGroup) findView(R.id.group_root_earn_more_time);
        rootGroup.setVisibility(View.GONE);
        availableTimeView = (TextView) findView(R.id.tv_available_time);
        interstitialHintView = (TextView) findView(R.id.tv_interstitial_ad_hint);
        videoHintView = (TextView) findView(R.id.tv_video_ad_hint);
        videoCountdown = new DelayedCountdown(videoHintView, tickMillis);
        interstitialCountdown = new DelayedCountdown(interstitialHintView, tickMillis);
        adScene = AdController.getInstance().timerScene().createScheduler(context, fbPageId, mainHandler);

        setupAds();
        // This object is passed as the observer here, so onStateChanged receives that lifecycle's
        // events.
        LifecycleEventBus.create(this).observeLifecycle(context.getRequestLifecycle(), this);

        // update available time.
        BaseApp.getAppModule().getAvailableTimeData()
                .observe(owner, this::showAvailableTime);
    }

    /**
     * Both hint countdowns get the same duration and are restarted together.
     */
    private void setRewardDelay(long delayMillis) {
        videoCountdown.setDuration(delayMillis);
        interstitialCountdown.setDuration(delayMillis);

        videoCountdown.start();
        interstitialCountdown.start();
    }

    private void applyRewardTtl(long ttlMillis) {
        setRewardDelay(ttlMillis);
    }

    /**
     * Uses the activity's content root as the host view.
     */
    public static EarnTimeBanner createForActivity(RequestContext context, ComponentActivity activity, String fbPageId) {
        return create(context, activity, fbPageId, activity.findViewById(android.R.id.content));
    }

    public static EarnTimeBanner create(RequestContext context, LifecycleOwner owner, String fbPageId, View hostView) {
        return new EarnTimeBanner(context, owner, fbPageId, hostView);
    }

    /**
     * Needs both a VPN that is not running and rewards allowed through setRewardAllowed.
     */
    private boolean canRequestReward() {
        return !VpnState.isRunning() && canReward;
    }

    private void setupAds() {
        // The host view's context is cast to Activity, so a host built from any other context
        // throws ClassCastException here.
        adScene.attachActivity((Activity) rootView.getContext());

        setOnClick(R.id.group_earn_by_ad_def, this::onInterstitialClick);
        setOnClick(R.id.group_earn_by_ad_video, this::onVideoClick);
    }

    /**
     * Restarts the countdowns only when more than one second of waiting remains: 800 ms left
     * leaves them untouched, while 5000 ms restarts both at 5000.
     */
    private void refreshCountdown() {
        long delayMillis = AdController.getInstance().timerScene().getTimer().remainingWaitMillis();

        // try to refresh
        if (delayMillis > TimeUnit.SECONDS.toMillis(1)) {
            setRewardDelay(delayMillis);
        }
    }

    /**
     * Both click handlers work the same way: when a reward may be requested, they ask for an ad
     * tagged with requestId so its result matches in onRewardTicket; otherwise they only preload
     * the same placement.
     */
    private void onInterstitialClick(View v1) {
        if (canRequestReward()) {
            adScene.requestTaggedAd(requestId, "reward_Interstitial_main", "click_get_more_by_reward_interstitial");
            return;
        }
        adScene.onPreloadRequest("reward_Interstitial_main", "click_get_more_by_reward_interstitial");
    }

    private void onVideoClick(View v1) {
        if (canRequestReward()) {
            adScene.requestTaggedAd(requestId, "reward_ads_main", "click_get_more_by_reward_video");
            return;
        }
        adScene.onPreloadRequest("reward_ads_main", "click_get_more_by_reward_video");
    }


    private void showAvailableTime(Long newTime) {
        availableTimeView.setText(RewardCountdown.formatDuration(newTime));
    }

    /**
     * CycleInterpolator(2) swings the fraction through two sine periods that end at 0, so from
     * scale 1 each hint swings between 0.8 and 1.2 twice and ends at its starting size.
     */
    private void pulseHints() {
        videoHintView.animate()
                .scaleX(1.2f).scaleY(1.2f)
                .setInterpolator(new CycleInterpolator(2))
                .setDuration(rootView.getContext().getResources().getInteger(android.R.integer.config_longAnimTime) * 2L)
                .start();
        interstitialHintView.animate()
                .scaleX(1.2f).scaleY(1.2f)
                .setInterpolator(new CycleInterpolator(2))
                .setDuration(rootView.getContext().getResources().getInteger(android.R.integer.config_longAnimTime) * 2L)
                .start();
    }

    /**
     * VIP users never see the banner; for everyone else, showing it also refreshes the countdowns,
     * and animate adds the pulse.
     */
    private void updateVisibility(boolean animate) {
        if (UserManager.getInstance().isVip()) {
            rootGroup.setVisibility(View.GONE);
        } else {
            rootGroup.setVisibility(View.VISIBLE);
            refreshCountdown();
            if (animate) {
                pulseHints();
            }
        }

    }

    /**
     * Clears pending callbacks of {@link #mainHandler} once the lifecycle is destroyed.
     *
     * @param source The source for which the event occurred.
     * @param event  The event.
     */
    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            mainHandler.removeCallbacksAndMessages(null);
        }

    }

    public void refreshVisibility() {
        updateVisibility(false);
    }

    public boolean isBannerVisible() {
        return rootGroup.getVisibility() == View.VISIBLE;
    }

    /**
     * Passes the holder's timestamp on unchanged as the countdown duration.
     */
    @Deprecated
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBlockNextAdEvent(AdEventListener.TimestampHolder holder) {
        applyRewardTtl(holder.timestamp);
    }

    /**
     * Accepts an event only if it is not yet rewarded and its label equals the current requestId;
     * setting rewarded to true makes a repeated delivery of the same object fall through to the
     * early return.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRewardTicket(RewardAdController.RewardDetail adEvent) {
        if (!adEvent.rewarded && TextUtils.equals(adEvent.label, requestId)) {
            adEvent.rewarded = true;
        } else {
            return;
        }

        // release
        BaseApp.getAppModule().releaseTicket(adEvent.label);

        // The stored bundle is taken and cleared, and a new requestId is issued, before reporting,
        // so a later result can reuse neither.
        Bundle oldBundle = stateAtoB;
        stateAtoB = null;
        requestId = UUID.randomUUID().toString();

        // Kinds: 1 when the payload is not LoadOptions, 4 when fallbackOk is false, 2 when
        // fallbackOk and rwInter are both true, and 3 when only fallbackOk is true.
        int eventType;
        Object extra = adEvent.payload;
        if (extra instanceof RewardAdController.LoadOptions) {
            boolean exceeds = ((RewardAdController.LoadOptions) extra).fallbackOk;
            boolean showAds = ((RewardAdController.LoadOptions) extra).rwInter;

            if (!exceeds) {
                eventType = 4;
            } else if (showAds) {
                eventType = 2;
            } else {
                eventType = 3;
            }
        } else {
            eventType = 1;
        }

        // Kind 4 logs to analytics only; the other kinds also send a report event.
        if (eventType == 1) {
            AnalyticsLogger.getInstance().logEvent("Home_ads_rw_conn2h");
            ReportManager.reportEvent("reward_show_connect_2hours");
        } else if (eventType == 2) {
            AnalyticsLogger.getInstance().logEvent("Home_ads_rw_inter_conn2h");
            ReportManager.reportEvent("rw_inter_show_connect_2hours");
        } else if (eventType == 3) {
            AnalyticsLogger.getInstance().logEvent("Home_ads_inter_conn2h");
            ReportManager.reportEvent("inter_show_connect_2hours");
        } else {
            AnalyticsLogger.getInstance().logEvent("Home_ads_none_conn2h");
        }

        // oldBundle is null when no request method stored state before this result.
        EventBus.getDefault().post(new RewardAdController.AdEvent(eventType, oldBundle));
    }

    public void onDialogGetMoreClick() {
        adScene.onPreloadRequest("reward_ads_main", "dialog_click_get_more_by_reward_video");
    }

    /**
     * Always returns true. The ticket load is labelled with requestId, so its result is matched in
     * onRewardTicket, which hands stateToB back.
     */
    public boolean requestRewardTicket(Bundle stateToB) {
        stateAtoB = stateToB;
        RewardAdController.LoadOptions lo = new RewardAdController.LoadOptions(false, false);
        BaseApp.getAppModule().loadRewardTicket(pageId, lo, "reward_ads_main",
                requestId, 3);
        return true;
    }

    /**
     * Returns what the ad scene reports for the request; stateToB is kept even when the result is
     * false.
     */
    public boolean connectByReward(Bundle stateToB) {
        stateAtoB = stateToB;
        return adScene.onAdRequest(requestId, "reward_ads_main", "click_connect_by_reward_video");
    }

    public void forceRefreshVisibility() {
        updateVisibility(true);
    }

    /**
     * Hides the banner without the VIP check; a later refresh can show it again.
     */
    public void hideBanner() {
        rootGroup.setVisibility(View.GONE);
    }

    public void setRewardAllowed(boolean allow) {
        canReward = allow;
    }
}
