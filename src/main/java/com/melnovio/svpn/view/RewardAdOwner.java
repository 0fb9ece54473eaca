/*
 * Shows interstitial or reward ads on request through two AdSlot instances, each bound to one ad
 * provider and identified by a fixed placement tag that callers pass as the ad type. A slot's load
 * either shows an already loaded ad at once or starts a load and polls once per second through the
 * shared Handler until the ad shows or its retries run out, and every state change is passed to an
 * optional dialog listener. EventBus events then grant the reward, optionally connecting
 * afterwards, or credit watch time and reset the slots. Subscriptions and pending retries are
 * released on the owner's ON_DESTROY.
 */
package com.melnovio.svpn.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.DialogUtils;
import com.tordevio.core.util.ResUtils;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.ad.AdEvents;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.ad.provider.AdProvider;
import com.melnovio.common.app.VipManager;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.reward.AdTimeInfo;
import com.melnovio.common.reward.RewardManager;
import com.melnovio.common.stat.StatEventMapper;
import com.melnovio.common.stat.StatReporter;
import com.melnovio.svpn.R;
import com.melnovio.svpn.RewardDispatcher;
import com.melnovio.svpn.helper.LifecycleEventBus;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RewardAdOwner implements LifecycleEventObserver {
    private final String scene;
    /**
     * Placement to connect to after a reward; set only when a load request is accepted, and
     * otherwise keeps its previous value.
     */
    private String pendingPlacement;

    private final AdSlot interstitialSlot;
    private final AdSlot rewardSlot;

    public RewardAdOwner(Context context, LifecycleOwner lifecycleOwner, String scene, Handler handler) {
        this.scene = scene;
        this.interstitialSlot = new AdSlot(lifecycleOwner, handler, AdManager.getInstance().interstitialAd, "reward_Interstitial_main");
        this.rewardSlot = new AdSlot(lifecycleOwner, handler, AdManager.getInstance().rewardAd, "reward_ads_main");
        interstitialSlot.preload(context);
        rewardSlot.preload(context);
        // Registers this object with EventBus and forwards the owner's lifecycle events to
        // onStateChanged, so ON_DESTROY reaches release.
        LifecycleEventBus.of(this).bind(lifecycleOwner, this);
    }

    @Nullable
    private AdSlot findSlot(String adType) {
        if (interstitialSlot.matchesPlacement(adType)) {
            return interstitialSlot;
        }
        if (rewardSlot.matchesPlacement(adType)) {
            return rewardSlot;
        }
        return null;
    }

    private boolean isAnyAdReady() {
        return interstitialSlot.isReady() || rewardSlot.isReady();
    }

    private void resetAll() {
        interstitialSlot.resetIfReady();
        rewardSlot.resetIfReady();
    }

    private static AdTimeInfo getAdState() {
        return RewardManager.getInstance().getAdTimeInfo();
    }

    /**
     * Records the reward, then posts the remaining time, read after onAdRewarded, in a
     * RewardTimeEvent.
     */
    private void dispatchRewardTime() {
        getAdState().onAdRewarded();
        EventBus.getDefault().post(new RewardTimeEvent(getAdState().getRemainingTime()));
    }

    public void showAd(String adType, String placement) {
        showAdWithPending(adType, placement, null);
    }

    public void showAdWithPending(String adType, String placement, String pendingAdStartPlacement) {
        // The stat event is reported whenever the scene and placement map to one, even if the ad
        // is then refused.
        String overriddenPlacement = StatEventMapper.get(scene, placement);
        if (!TextUtils.isEmpty(overriddenPlacement)) {
            StatReporter.getInstance().report(overriddenPlacement);
        }
        if (!getAdState().canWatchAd()) {
            ToastUtils.show(R.string.toast_hint_take_rest_until_next_ad);
            return;
        }
        AdSlot slot = findSlot(adType);
        // An unknown type or a slot without a provider returns silently, with no toast.
        if (slot == null || slot.adProvider == null) {
            return;
        }
        // Each call clears the slot's ready listener. Reward time is credited by the close
        // handler after the ad is watched.
        slot.setReadyListener(null);
        // A false result covers a slot that is still loading and was last requested under five
        // seconds ago, for example 3000 ms ago, so the user is asked to wait and pendingPlacement
        // is left as it was.
        if (!slot.load()) {
            ToastUtils.show(R.string.toast_hint_is_still_loading_ad_wait);
        } else {
            this.pendingPlacement = pendingAdStartPlacement;
        }
    }

    public void release() {
        try {
            // Both slots' pending retries are cancelled here.
            rewardSlot.cancelRetry();
            interstitialSlot.cancelRetry();
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner owner, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            release();
        }
    }

    /**
     * The same listener is shared by both slots, so one loading dialog follows whichever slot
     * changes state.
     */
    public void setDialogListener(DialogStateListener listener) {
        rewardSlot.setDialogListener(listener);
        interstitialSlot.setDialogListener(listener);
    }

    public void attachLoadingDialog(Context context) {
        setDialogListener(new LoadingDialogHolder(context));
    }

    /**
     * Grants the reward only for an event whose placement belongs to a slot in STATE_READY, which
     * tryShow sets after a successful show; setting handled makes later subscribers, such as
     * another owner, skip the same event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoAdRequireRewardEvent(AdEvents.RequireRewardEvent event) {
        AdSlot slot = findSlot(event.placement);
        if (event.handled || slot == null || !slot.isReady()) {
            return;
        }
        event.handled = true;
        // Without a placement to connect to, the reward is granted alone.
        if (ConnectManager.getInstance().isConnected() || TextUtils.isEmpty(this.pendingPlacement)) {
            RewardDispatcher.getInstance().grantReward(this.scene, event);
        } else {
            RewardDispatcher.getInstance().grantRewardAndConnect(scene, event, this.pendingPlacement);
        }
    }

    /**
     * Credits watch time on ad close only when the reward duration is positive and a slot is in
     * STATE_READY, then returns both slots to STATE_IDLE, so a second close event credits nothing.
     */
    @Deprecated
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoAdRewardEvent(AdEvents.AdCloseEvent event) {
        if (getAdState().getRewardDuration() > 0L && isAnyAdReady()) {
            dispatchRewardTime();
        }
        resetAll();
    }

    public interface DialogStateListener {
        void onDialogState(int state);
    }

    /**
     * Owns one provider's show attempt: load sets STATE_LOADING, a successful show sets
     * STATE_READY, and giving up or cancelling sets STATE_SHOWN. The slot posts itself to the
     * handler as the retry task, so removeCallbacks(this) cancels it.
     */
    public static class AdSlot extends LifecycleHolder implements Runnable {
        private final int maxRetries = 5;
        private final Handler handler;
        /**
         * Time of the last accepted load, used to throttle repeated requests while loading.
         */
        private long lastRequestTime = 0L;
        /**
         * Polls left in the current load; an accepted load and giving up both reset it to
         * maxRetries.
         */
        private int remainingRetries = 5;
        private final String adPlacement;
        private int state = STATE_IDLE;
        private DialogStateListener dialogListener;
        private AdReadyListener readyListener;
        @Nullable
        private final AdProvider adProvider;

        public AdSlot(LifecycleOwner owner, Handler handler, @Nullable AdProvider adProvider, String placement) {
            super(owner);
            this.handler = handler;
            this.adProvider = adProvider;
            this.adPlacement = placement;
        }

        /**
         * The dialog listener hears only real transitions, while the ready listener fires on every
         * entry to STATE_READY, including READY to READY.
         */
        private void setState(int newState) {
            int prev = this.state;
            this.state = newState;
            if (prev != newState && dialogListener != null) {
                dialogListener.onDialogState(newState);
            }
            if (newState == STATE_READY && readyListener != null) {
                readyListener.onReady();
            }
        }

        private boolean tryShow(AdProvider provider) {
            LogUtils.i("showAd");
            Lifecycle lifecycle = getLifecycle();
            // A show is attempted only while the owner exists, is at least RESUMED and VipManager
            // allows ads; otherwise the attempt counts as failed.
            if (lifecycle != null && lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED) && VipManager.getInstance().canShowAd()) {
                boolean shown = provider.show(adPlacement);
                if (shown) {
                    setState(STATE_READY);
                }
                return shown;
            }
            return false;
        }

        private void onLoadFailed() {
            // Gives up when the retries are spent or AdManager forbids loading: the provider is
            // cancelled, the user is told, the counter is refilled for the next load, and
            // STATE_SHOWN lets a loading dialog be dismissed.
            if (remainingRetries <= 0 || !AdManager.getInstance().canLoadAd()) {
                if (adProvider != null) {
                    adProvider.cancel();
                }
                ToastUtils.show(R.string.hint_no_ad_load_try_later);
                remainingRetries = maxRetries;
                setState(STATE_SHOWN);
                stopRetrying();
            } else {
                scheduleRetry();
            }
        }

        private void scheduleRetry() {
            // No retry is posted once the owner is gone or destroyed, so polling stops without the
            // failure toast.
            if (isAlive()) {
                handler.postDelayed(this, 1000L);
            }
        }

        public boolean matchesPlacement(String placement) {
            return TextUtils.equals(adPlacement, placement);
        }

        public void cancelRetry() {
            try {
                handler.removeCallbacks(this);
                // Set through setState, so the dialog listener is notified.
                setState(STATE_SHOWN);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public boolean isReady() {
            return state == STATE_READY;
        }

        public void preload(Context context) {
            if (adProvider != null) {
                adProvider.preload(context);
            }
        }

        public void resetIfReady() {
            if (isReady()) {
                setState(STATE_IDLE);
            }
        }

        public boolean load() {
            if (adProvider == null) {
                return false;
            }
            long now = System.currentTimeMillis();
            // A slot already loading accepts a new request only five seconds after the last one;
            // an idle, ready or shown slot accepts at once.
            if (state == STATE_LOADING && now - lastRequestTime < TimeUnit.SECONDS.toMillis(5L)) {
                return false;
            }
            setState(STATE_LOADING);
            lastRequestTime = now;
            remainingRetries = maxRetries;
            adProvider.prepare();
            // Not loaded: start loading and poll; loaded and not showing: show now; already
            // showing: poll, retrying the show each second.
            if (!adProvider.isLoaded()) {
                adProvider.load();
                scheduleRetry();
            } else if (!adProvider.isShowing()) {
                if (tryShow(adProvider)) {
                    stopRetrying();
                }
            } else {
                scheduleRetry();
            }
            return true;
        }

        public void setReadyListener(AdReadyListener listener) {
            readyListener = listener;
        }

        public void setDialogListener(DialogStateListener listener) {
            dialogListener = listener;
        }

        /**
         * Each handler run spends one retry before trying to show; starting from 5, the fifth
         * failed run leaves 0 and onLoadFailed gives up, so about five one-second polls in all.
         */
        @Override
        public void run() {
            remainingRetries--;
            LogUtils.i("checkTimes = " + remainingRetries);
            if (!tryShow(adProvider)) {
                onLoadFailed();
            } else {
                LogUtils.i("show Ad stop loading");
                stopRetrying();
            }
        }

        private void stopRetrying() {
        }

        public static final int STATE_IDLE = 1;
        public static final int STATE_LOADING = 2;
        public static final int STATE_READY = 3;
        public static final int STATE_SHOWN = 4;
    }

    public static class LoadingDialogHolder implements DialogStateListener {
        private final Context context;
        private Dialog dialog;

        public LoadingDialogHolder(Context context) {
            this.context = context;
        }

        @Override
        public void onDialogState(int state) {
            // STATE_IDLE leaves any dialog as it is; every other state dismisses the current one,
            // and only STATE_LOADING opens a new loading dialog.
            if (state == AdSlot.STATE_IDLE) {
                return;
            }
            DialogUtils.dismiss(dialog);
            if (state == AdSlot.STATE_LOADING) {
                dialog = DialogUtils.showLoading(context, ResUtils.getString(R.string.hint_loading_ad), false);
            }
        }
    }

    private static class LifecycleHolder {
        /**
         * Held weakly so a slot, kept by a pending handler task, does not keep the owner alive; a
         * collected owner reads as no lifecycle and not alive.
         */
        private final WeakReference<LifecycleOwner> lifecycleRef;

        private LifecycleHolder(LifecycleOwner owner) {
            this.lifecycleRef = new WeakReference<>(owner);
        }

        @Nullable
        public Lifecycle getLifecycle() {
            LifecycleOwner owner = lifecycleRef.get();
            return owner == null ? null : owner.getLifecycle();
        }

        public boolean isAlive() {
            Lifecycle lifecycle = getLifecycle();
            return lifecycle != null && lifecycle.getCurrentState() != Lifecycle.State.DESTROYED;
        }
    }

    public interface AdReadyListener {
        void onReady();
    }

    public static class RewardTimeEvent {
        /**
         * Filled from AdTimeInfo.getRemainingTime after a reward is recorded.
         */
        public final long rewardSeconds;

        private RewardTimeEvent(long rewardSeconds) {
            this.rewardSeconds = rewardSeconds;
        }
    }
}
