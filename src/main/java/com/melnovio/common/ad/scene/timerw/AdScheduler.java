/*
 * Runs two ad slots, one per placement, each polling its loader once a second until an ad shows, a
 * fallback shows or its checks run out; requests that are not clicks first wait out the cooldown
 * kept by the shared AdShowLimiter. AdEventListener entry points lead to requestAd, which picks
 * the slot, gives it loadCallback and starts the load, and the slot's state changes drive the
 * loading dialog and loadCallback. Main-thread EventBus events are matched back to a slot by
 * slotId or placement to report the result and restart the cooldown. pendingTag and
 * pendingPlacements carry the clicked placement to those handlers; ON_DESTROY triggers release.
 */
package com.melnovio.common.ad.scene.timerw;

import android.app.Activity;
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
import com.tordevio.core.util.DialogUtil;
import com.tordevio.core.util.ResourceUtils;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.BaseApp;
import com.melnovio.common.ResourceIds;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.ad.AdHolders;
import com.melnovio.common.ad.AdDisplay;
import com.melnovio.common.ad.AdRequest2;
import com.melnovio.common.ad.AdRequestInfo;
import com.melnovio.common.ad.AdShowConfig;
import com.melnovio.common.ad.RequestContext;
import com.melnovio.common.R;
import com.melnovio.common.ad.scene.AdEventListener;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.analytics.ClickEventMapper;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.helper.LifecycleEventBus;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.user.UserManager;
import reward.RewardAdController;
import support.SupportManager;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AdScheduler implements LifecycleEventObserver, AdEventListener {
   private final AdSlot interstitialSlot; // 插屏
   private final AdSlot rewardSlot; // 激励视屏
   /**
    * Taken from the TimerScene rather than created here; it holds the cooldown start, the request
    * serial counter and the in-progress flag.
    */
   private final AdShowLimiter limiter;
   /**
    * Receives every reward report; the last argument is 1 with no pending tag, 3 when the tag was
    * still in pendingPlacements and 2 otherwise.
    */
   private final RewardAdController adReporter;
   private final String pageId;
   /**
    * Holds at most one placement at a time, because setPendingPlacement clears it before adding;
    * entries are removed once a reward report has used them.
    */
   private final Set<String> pendingPlacements = new HashSet<>();
   /**
    * Handed to a slot by requestAd before each load. Both callbacks clear the limiter's
    * in-progress flag that LoadingDialogListener sets on entering the loading state; onShown also
    * restarts the cooldown, and onRetriesExhausted receives the slot's foreground flag as
    * isTimeout.
    */
   private final AdScheduler.AdSchedulerListener loadCallback = new AdScheduler.AdSchedulerListener() {
      @Override
      public void onShown() {
         AdScheduler.this.limiter.setInProgress(false);
         AdScheduler.this.restartCooldown();
      }

      @Override
      public void onRetriesExhausted(String placement, String tag, boolean isTimeout) {
         AdScheduler.this.limiter.setInProgress(false);
         AdScheduler.this.onLoadFinished(placement, tag, isTimeout);
      }
   };
   /**
    * Tag of the last load requestAd started; takePendingTag reads and nulls it, so only the first
    * handler to reach it sees the tag.
    */
   private String pendingTag;
   /**
    * Zero means no serial drawn yet. nextRequestId never returns zero, so the first request draws
    * one, a started load draws the next for later use, and a refused start keeps the current
    * serial.
    */
   private int requestId = 0;

   public AdScheduler(RequestContext context, String pageId, TimerScene timerScene, Handler runOnHandler) {
      this.pageId = pageId;
      this.limiter = timerScene.getTimer();
      // Both timeouts are in seconds; a slot also uses its timeout as the number of one-second
      // checks it makes before falling back or giving up.
      int firstAdTimeout = AppConfigManager.getInstance().getFirstTimeout();
      int afterClickTimeOut = AppConfigManager.getInstance().getSecondTimeout();
      this.interstitialSlot = new AdScheduler.AdSlot(context, runOnHandler, timerScene.getFallbackAds(), "reward_Interstitial_main", firstAdTimeout);
      this.rewardSlot = new AdScheduler.AdSlot(context, runOnHandler, timerScene.getPrimaryAds(), "reward_ads_main", afterClickTimeOut);
      // Initialises each slot's loader with the request activity; a slot without a loader skips
      // this.
      this.interstitialSlot.attachContext(context.getRequestActivity());
      this.rewardSlot.attachContext(context.getRequestActivity());
      this.adReporter = BaseApp.getAppModule();
      // The scheduler passes itself as the observer of the request lifecycle here; onStateChanged
      // releases it on ON_DESTROY.
      LifecycleEventBus.create(this).observeLifecycle(context.getRequestLifecycle(), this);
   }

   @Override
   public void onStateChanged(@NonNull LifecycleOwner owner, @NonNull Lifecycle.Event event) {
      // Destruction is the only event handled; stopping the slots here removes their pending
      // one-second checks from the handler.
      if (event == Lifecycle.Event.ON_DESTROY) {
         this.release();
      }
   }

   @Override
   public boolean onAdRequest(String placement, String page, String event) {
      // Recording the placement first lets the reward handlers report code 3 for this tag; the
      // request then takes the click path, which ignores the cooldown.
      this.setPendingPlacement(placement);
      return this.showAdWithTag(new AdScheduler.AdTag(placement), page, event);
   }

   /**
    * Records now as the last show and posts the current interval on the default EventBus; the
    * interval is 15 or 30 seconds depending on today's show count.
    */
   private void startCooldown() {
      this.limiter.markShown();
      EventBus.getDefault().post(new AdEventListener.TimestampHolder(this.limiter.getInterval()));
   }

   /**
    * Read-and-clear, so a tag is consumed once even if several handlers run.
    */
   private String takePendingTag() {
      String tag = this.pendingTag;
      this.pendingTag = null;
      return tag;
   }

   /**
    * Returns true only when a slot with a loader accepted the load. The mapped click event is
    * logged when the mapping is non-empty. A click skips the cooldown check; otherwise, with a 15
    * second interval and a show 10 seconds ago, remainingWaitMillis is 5000, canShowNow is false
    * and the rest toast appears. An unknown placement or a slot without a loader returns false
    * with no toast.
    */
   private boolean requestAd(AdTag adTag, String page, String event, boolean isClick) {
      String eventStr = ClickEventMapper.mapClickEvent(this.pageId, event);
      String tag = adTag == null ? null : adTag.tag;
      boolean tagEmpty = TextUtils.isEmpty(eventStr);
      if (!tagEmpty) {
         AnalyticsLogger.getInstance().logEvent(eventStr);
      }

      if (isClick || this.limiter.canShowNow()) {
         // The page argument is matched against the slot placements, and passing true always
         // resets the slot's timeout to its configured first or second value, even for preloads.
         AdSlot slot = this.findSlotByPlacement(page, true);
         if (slot != null) {
            if (slot.adLoader != null) {
               // 点击加载广告，重新设置超时时间
               if (isClick) {
                  // Clicks then override that with the third timeout, which also sets how many
                  // one-second checks the slot makes.
                  slot.setLoadTimeout(AppConfigManager.getInstance().getThirdTimeout());
               }
               // Replaced on every request; the same callback object serves both slots.
               slot.setListener(this.loadCallback);
               if (this.requestId == 0) {
                  this.requestId = this.limiter.nextRequestId();
               }

               // startLoad refuses while the slot is still loading within its timeout window; the
               // serial is kept so the retry reuses it.
               if (!slot.startLoad(this.requestId, tag, isClick)) {
                  ToastUtils.showAppResource(R.string.toast_hint_is_still_loading_ad_wait);
                  return false;
               }
               // 已发起加载，设置等待tag
               this.pendingTag = tag;
               // Draws a fresh serial for the next request, so each started load carries its own
               // serial, which the reward handlers later pass to recordShownPosition.
               this.requestId = this.limiter.nextRequestId();
               return true;
            }
         }
      } else {
         ToastUtils.showAppResource(R.string.toast_hint_take_rest_until_next_ad);
      }

      return false;
   }

   @Nullable
   private AdSlot findSlotById(String id) {
      if (TextUtils.isEmpty(id)) {
         return null;
      } else if (id.equals(this.interstitialSlot.slotId)) {
         return this.interstitialSlot;
      } else {
         return id.equals(this.rewardSlot.slotId) ? this.rewardSlot : null;
      }
   }

   /**
    * Handles the ad layer's request holder events on the main thread. Events with forceLoad set
    * are not matched to a slot, but still reach the cooldown check and the reset of shown slots.
    */
   @Deprecated
   @Subscribe(
      threadMode = ThreadMode.MAIN
   )
   public void onAdEvent(AdHolders.RequestHolder holder) {
      if (!holder.forceLoad) {
         // Matches only while the holder's requestId equals the slot's current slotId, the value
         // tryShowFallback stamps on its tagged request.
         AdSlot slot = this.findSlotById(holder.requestId);
         if (slot != null) {
            if (slot.isInterstitial() && slot.isShown()) {
               // A new id means a repeat of the same holder no longer matches this slot.
               slot.resetSlotId();
               String tag = this.takePendingTag();
               RewardAdController.LoadOptions options = new RewardAdController.LoadOptions(true, false);
               // With no pending tag the code is 1 and the show's serial is recorded toward
               // today's history; with a tag, 3 if it was a pending placement, else 2.
               if (tag == null) {
                  this.adReporter.loadInterstitialAd(this.pageId, holder, options, slot.placement, holder.requestId, 1);
                  this.limiter.recordShownPosition(slot.getRequestSerial());
               } else if (this.pendingPlacements.remove(tag)) {
                  this.adReporter.loadInterstitialAd(this.pageId, holder, options, slot.placement, tag, 3);
               } else {
                  this.adReporter.loadInterstitialAd(this.pageId, holder, options, slot.placement, tag, 2);
               }
            }
         }
      }

      // Restarts the cooldown only while a wait is still running and a slot is in the shown state.
      if (this.limiter.remainingWaitMillis() > 0L && this.isAnySlotShown()) {
         this.startCooldown();
      }

      // Returns shown slots to idle so later events do not see them as shown.
      this.resetSlotStates();
   }

   @Nullable
   private AdSlot findSlotByPlacement(String placement, boolean isClick) {
      if (this.interstitialSlot.matchesPlacement(placement)) {
         if (isClick) {
            this.interstitialSlot.setLoadTimeout(AppConfigManager.getInstance().getFirstTimeout());
         }

         return this.interstitialSlot;
      } else {
         if (this.rewardSlot.matchesPlacement(placement)) {
            if (isClick) {
               // 设置超时时间
               this.rewardSlot.setLoadTimeout(AppConfigManager.getInstance().getSecondTimeout());
            }

            return this.rewardSlot;
         } else {
            return null;
         }
      }
   }

   private boolean isAnySlotShown() {
      return this.interstitialSlot.isShown() || this.rewardSlot.isShown();
   }

   private void restartCooldown() {
      this.startCooldown();
   }

   //  加载回调
   private void onLoadFinished(String placement, String tag, boolean isBreak) {
      // isBreak carries the slot's foreground flag, so nothing happens when no resumed activity
      // was available as retries ran out.
      if(!isBreak){
         return;
      }
      // An untagged load that found no ad only shows the try-later toast.
      if (TextUtils.isEmpty(tag)) {
         ToastUtils.showAppResource(R.string.hint_no_ad_load_try_later);
      } else if (TextUtils.equals(tag, this.pendingTag) && this.pendingPlacements.contains(tag)) {
         tag = this.takePendingTag();
         this.pendingPlacements.remove(tag);
         RewardAdController.LoadOptions options = new RewardAdController.LoadOptions(false, false);
         this.adReporter.loadRewardTicket(this.pageId, options, placement, tag, 3);
      }

   }

   private void resetSlotStates() {
      this.interstitialSlot.resetIfShown();
      this.rewardSlot.resetIfShown();
   }

   /**
    * Automatic path with no tag and not a click, so it is refused during cooldown and its result
    * is dropped.
    */
   public void requestPreload(String page, String event) {
      // 触发自动显示广告
      this.requestAd(null, page, event, false);
   }

   /**
    * Tagged but not a click: subject to the cooldown and uses the slot's configured timeout.
    */
   public boolean loadAdWithTag(AdTag adTag, String page, String event) {
      return this.requestAd(adTag, page, event, false);
   }

   /**
    * Tagged click: skips the cooldown and uses the third timeout.
    */
   public boolean showAdWithTag(AdTag adTag, String page, String event) {
      return this.requestAd(adTag, page, event, true);
   }

   /**
    * Handles reward load parameters on the main thread, but only when the priority equals the
    * value slots set in createRequest and createTaggedRequest, the placement names a shown slot,
    * and the parameters are not yet used.
    */
   @Subscribe(
      threadMode = ThreadMode.MAIN
   )
   public void onAdRequireRewardEvent(AdHolders.AdLoadParams params) {
      if (4660 == params.priority) {
         String placement = params.placement;
         AdSlot slot = this.findSlotByPlacement(placement, false);
         if (!params.used && slot != null && slot.isShown()) {
            // Marking the parameters used stops a second handling of the same object.
            params.used = true;
            // Records the slot's serial, which adds one history entry per serial and so can
            // lengthen the interval.
            this.limiter.recordShownPosition(slot.getRequestSerial());
            String tag = this.takePendingTag();
            boolean shown = false;
            if (TextUtils.isEmpty(tag)) {
               this.adReporter.loadRewardVideo(this.pageId, params, params.type, 1);
            } else {
               // shown is true only when the tag was still pending, and then selects code 3; the
               // interstitial scene goes through loadRewardAd, others through loadRewardVideo.
               shown = this.pendingPlacements.remove(tag);
               if (shown) {
                  if ("reward_Interstitial_main".equals(params.scene)) {
                     RewardAdController.LoadOptions options = new RewardAdController.LoadOptions(true, true);
                     this.adReporter.loadRewardAd(this.pageId, params, options, tag, 3);
                  } else {
                     this.adReporter.loadRewardVideo(this.pageId, params, tag, 3);
                  }
               } else {
                  this.adReporter.loadRewardVideo(this.pageId, params, tag, 2);
               }
            }

            // The cooldown restarts for every handled reward event, tagged or not.
            this.startCooldown();
            // The report events fire for untagged rewards and for tags that were not pending, and
            // only on the two named pages; the connection page reports only the reward slot.
            if (!shown) {
               if ("page_id_main_act".equals(this.pageId)) {
                  if (slot == this.interstitialSlot) {
                     ReportManager.reportEvent("reward_show_add_1hour");
                  } else if (slot == this.rewardSlot) {
                     ReportManager.reportEvent("reward_show_add_2hours_home");
                  }
               } else if ("page_id_conn_success_act".equals(this.pageId)) {
                  if (slot == this.rewardSlot) {
                     ReportManager.reportEvent("reward_show_add_2hours_popup");
                  }
               }
            }
         }
      }
   }

   /**
    * Stops both slots first so their handler checks are removed and the state listener dismisses
    * the dialog; any exception, including from unregistering, is printed and swallowed.
    */
   public void release() {
      try {
         this.rewardSlot.stop();
         this.interstitialSlot.stop();
         EventBus.getDefault().unregister(this);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Replaces any earlier placement, so only the latest one can earn code 3.
    */
   public void setPendingPlacement(String placement) {
      this.pendingPlacements.clear();
      this.pendingPlacements.add(placement);
   }

   /**
    * Both slots share one listener, and with LoadingDialogListener that means one dialog field.
    */
   public void setStateListener(AdStateListener listener) {
      this.rewardSlot.setStateListener(listener);
      this.interstitialSlot.setStateListener(listener);
   }

   /**
    * Gives both slots a loading dialog listener bound to this context and the shared limiter.
    */
   public void setLoadingContext(Context context) {
      this.setStateListener(new LoadingDialogListener(context, this.limiter));
   }

   @Override
   public void attachActivity(Activity context) {
      this.setLoadingContext(context);
   }

   @Override
   public void onPreloadRequest(String ePage, String ename) {
      this.requestPreload(ePage, ename);
   }

   @Override
   public void requestTaggedAd(String placement, String page, String event) {
      this.loadAdWithTag(new AdTag(placement), page, event);
   }

   /**
    * Callbacks a slot makes to its scheduler: onShown each time the slot enters the shown state,
    * onRetriesExhausted when it gives up.
    */
   public interface AdSchedulerListener {
      void onShown();

      void onRetriesExhausted(String placement, String tag, boolean isTimeout);
   }

   /**
    * Shows a loading dialog while a slot is loading and marks the limiter in progress, which
    * loadCallback later clears.
    */
   public static class LoadingDialogListener implements AdStateListener {
      private final Context context;
      private final AdShowLimiter limiter;
      private Dialog loadingDialog;

      public LoadingDialogListener(Context context, AdShowLimiter limiter) {
         this.context = context;
         this.limiter = limiter;
      }

     //loading 过程回调
      @Override
      public void onStateChanged(int state) {
         // Idle leaves the dialog alone; loading, shown and stopped first dismiss any current
         // dialog, so a repeated loading state replaces rather than stacks dialogs.
         if (state != 1) {
            DialogUtil.dismiss(this.loadingDialog);
            if (state == 2) {
               this.limiter.setInProgress(true);
               int res = SupportManager.getLoadingTextRes();
               // Zero means the support manager gave no text, so the default loading string is
               // used.
               if (res == 0) {
                  res = ResourceIds.StringRes.loading;
               }
               this.loadingDialog = DialogUtil.showLoadingDialog(this.context, ResourceUtils.getString(res), false);
            }
         }
      }
   }

   public interface AdStateListener {
      void onStateChanged(int state);
   }

   /**
    * One placement's load cycle: startLoad enters loading, then run, posted every second on the
    * handler, tries to show until the check count reaches zero, tries a fallback, and finally
    * stops and reports through the listener.
    */
   public static class AdSlot extends HostHolder implements Runnable {
      public static final int STATE_IDLE = 1;
      public static final int STATE_LOADING = 2;
      public static final int STATE_SHOWN = 3;
      public static final int STATE_STOPPED = 4;
      private final Handler handler;
      @Nullable
      private final AdDisplay adLoader;
      private final String placement;
      /**
       * Configured timeout in seconds; also the starting value of retriesLeft.
       */
      private int loadTimeoutSeconds;
      /**
       * Remaining one-second checks, reset to loadTimeoutSeconds on each start and after giving
       * up. A timeout of 8 gives 8 checks, the eighth leaving 0 and trying the fallback.
       */
      private int retriesLeft;
      private int state;
      private AdRequestInfo adRequest;
      /**
       * When the current load began; startLoad uses it to refuse overlapping loads within the
       * timeout window.
       */
      private long lastLoadTime;
      private String pendingTag;
      private boolean isShowRequest;
      /**
       * Serial from the scheduler for the current load, -1 before any; the reward handlers record
       * it as the shown position.
       */
      private int requestSerial;
      private AdSchedulerListener listener;
      /**
       * Regenerated by resetSlotId; ad-layer holders are matched to this slot by comparing against
       * it.
       */
      public String slotId;
      private AdStateListener stateListener;

      public AdSlot(RequestContext host, Handler handler, @Nullable AdDisplay adLoader, String placement, int loadTimeoutSeconds) {
         super(host);
         this.slotId = UUID.randomUUID().toString();
         this.state = 1;
         this.lastLoadTime = 0L;
         this.pendingTag = null;
         this.isShowRequest = false;
         this.requestSerial = -1;
         this.handler = handler;
         this.adLoader = adLoader;
         this.placement = placement;
         this.loadTimeoutSeconds = loadTimeoutSeconds;
         // retriesLeft equals the timeout because checks run once a second.
         this.retriesLeft = loadTimeoutSeconds;
      }

      /**
       * Stops polling once the host is collected or destroyed, so no further callbacks are posted
       * for it.
       */
      private void scheduleNextCheck() {
         if (this.isHostAlive()) {
            this.handler.postDelayed(this, 1000L);
         }

      }

      private void onStopped() {
      }

      /**
       * Whether the configured ad type for this load is reward-interstitial or interstitial;
       * onAdEvent only reports for such slots.
       */
      private boolean isInterstitial() {
         int adType = this.getConfiguredLimit();
         return AdController.isRewardAdType(adType, "reward_Interstitial") || AdController.isRewardAdType(adType, "interstitial");
      }

      @Nullable
      private Activity getActivity() {
         RequestContext host = this.getHost();
         if (host == null) {
            return null;
         } else {
            Lifecycle lifecycle = host.getRequestLifecycle();
            if (lifecycle == null) {
               return null;
            } else {
               return (!lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED) || !AppConfigManager.getInstance().isNotLeaving()) ? null : host.getRequestActivity();
            }
         }
      }

      /**
       * Click loads use the connection mode; otherwise the mode follows the placement, with the
       * default type for an unknown placement.
       */
      private int getConfiguredLimit() {
         if (this.isShowRequest) {
            return AdController.getInstance().getEarnConnMode();
         } else if ("reward_Interstitial_main".equals(this.placement)) {
            return AdController.getInstance().getEarn1hAdMode();
         } else {
            return "reward_ads_main".equals(this.placement) ? AdController.getInstance().getEarn2hAdMode() : AdController.getInstance().getDefaultAdType();
         }
      }

      /**
       * The fixed priority set here is the one onAdRequireRewardEvent checks for.
       */
      private AdRequest2 createRequest() {
         AdRequest2 request = AdRequest2.createDefault();
         request.setPriority(4660);
         return request;
      }

      /**
       * Tags the request with the slot's id so later holder events can be matched to this slot.
       */
      private AdRequest2 createTaggedRequest(String slotId) {
         AdRequest2 request = AdRequest2.createWithRequestId(slotId);
         request.setPriority(4660);
         return request;
      }

      /**
       * The state listener hears only real changes, but listener.onShown runs on each entry into
       * shown, even a repeated one.
       */
      private void setState(int newState) {
         int previous = this.state;
         this.state = newState;
         if (previous != newState && this.stateListener != null) {
            this.stateListener.onStateChanged(newState);
         }

         if (newState == 3 && this.listener != null) {
            this.listener.onShown();
         }

      }

      private boolean tryShowAd(AdDisplay loader) {
         Activity activity = this.getActivity();
         // Normally already set by startLoad; built here only when absent, while autoLoad is
         // refreshed on every attempt.
         if (this.adRequest == null) {
            this.adRequest = this.createRequest();
            AdController.getInstance().getSceneManager().setupRequestState(this.adRequest, activity != null);
         }

         this.adRequest.getListener().setAutoLoad(activity == null ? false : true);
         if (activity != null) {
            // Shows only with a foreground activity; otherwise false so run keeps polling.
            boolean shown = loader.show(activity, this.placement, this.adRequest);
            if (shown) {
               this.setState(3);
               ReportManager.getInstance().getCacheHolder().onAdSceneShowOK(this.adRequest.getListener().adSource, this.adRequest.getListener().placement, this.placement, this.adRequest.getAdScene());
            }

            return shown;
         } else {
            return false;
         }
      }

      /**
       * Used after the last check: which of the two types apply picks one of three timer scene
       * calls, and a type that is neither returns false straight away.
       */
      private boolean tryShowFallback() {
         int adType = this.getConfiguredLimit();
         boolean useRewardInterstitial = AdController.isRewardAdType(adType, "reward_Interstitial");
         boolean useInterstitial = AdController.isRewardAdType(adType, "interstitial");
         if (!useRewardInterstitial && !useInterstitial) {
            return false;
         } else {
            LogUtils.i("showAdFallback");
            RequestContext host = this.getHost();
            // A fresh id per fallback attempt, so only holders for this attempt match in
            // onAdEvent.
            this.resetSlotId();
            AdRequest2 taggedRequest = this.createTaggedRequest(this.slotId);
            boolean shown;
            if (useRewardInterstitial && useInterstitial) {
               shown = AdController.getInstance().getSceneManager().getTimerScene().showWithAll(host, this.placement, taggedRequest);
            } else if (useRewardInterstitial) {
               shown = AdController.getInstance().getSceneManager().getTimerScene().showRewardFallback(host, this.placement, taggedRequest);
            } else {
               shown = AdController.getInstance().getSceneManager().getTimerScene().showRewarded(host, this.placement, taggedRequest);
            }

            if (shown) {
               this.setState(3);
               ReportManager.getInstance().getCacheHolder().onAdSceneShowOK(taggedRequest.getListener().adSource, taggedRequest.getListener().placement, this.placement, taggedRequest.getAdScene());
            } else {
               // A failed fallback asks the ad controller to refresh its timers.
               AdController.getInstance().refreshTimers();
            }

            return shown;
         }
      }

      /**
       * Gives up when no checks remain or the device is offline; otherwise posts the next check.
       */
      private void retryOrFinish() {
         if (this.retriesLeft <= 0 || !AdController.getInstance().isConnected()) {
            if (this.adLoader != null) {
               this.adLoader.pause();
            }

            // Reset so the next load starts with a full count.
            this.retriesLeft = this.loadTimeoutSeconds;
            // Handed to the listener and cleared, so a later failure of an untagged load does not
            // report an old tag.
            String tag = this.pendingTag;
            this.pendingTag = null;
            this.setState(4);
            this.onStopped();
            Activity activity = this.getActivity();
            boolean foreground = activity != null;
            // The config is marked consumed and rejected before the failure is reported; autoLoad
            // follows whether an activity is in the foreground, and it is silent for VIP users.
            AdShowConfig config = new AdShowConfig().setAutoLoad(foreground).setSilent(UserManager.getInstance().isVip()).markConsumed();
            config.rejectShow();
            AdController.getInstance().onShowConfig(config);
            ReportManager.getInstance().getCacheHolder().onAdSceneFailEnd(this.placement, null, config);
            if (!foreground) {
               AnalyticsLogger.getInstance().logEvent("Ads_fail_not_foreground");
            }

            if ("reward_ads_main".equals(this.placement)) {
               AnalyticsLogger.getInstance().logEvent("Ads_rewarded_none_show");
            } else if ("reward_Interstitial_main".equals(this.placement)) {
               AnalyticsLogger.getInstance().logEvent("Ads_rewarded_inter_none_show");
            }

            // The foreground flag reaches onLoadFinished, which ignores background failures.
            if (this.listener != null) {
               this.listener.onRetriesExhausted(this.placement, tag, foreground);
            }

         } else {
            this.scheduleNextCheck();
         }
      }

      /**
       * Returns false without a loader or while a load is in progress inside its timeout window;
       * with an 8 second timeout, a load begun 3 seconds ago (3000 < 8000 ms) is refused, while
       * one begun 9 seconds ago is replaced.
       */
      public boolean startLoad(int serial, String clickTag, boolean isShowRequest) {
         if (this.adLoader == null) {
            return false;
         } else {
            long now = System.currentTimeMillis();
            // 加载超时情况
            long timeoutMillis = TimeUnit.SECONDS.toMillis((long)this.loadTimeoutSeconds);
            //有加载请求 且 正在加载 且是未超时情况，不加载
            if (this.state == 2 && now - this.lastLoadTime < timeoutMillis) {
               return false;
            } else {
               this.pendingTag = clickTag;
               this.isShowRequest = isShowRequest;
               this.requestSerial = serial;
               // Entering loading triggers the dialog and the in-progress flag through the state
               // listener.
               this.setState(2);
               this.adRequest = this.createRequest();
               AdController.getInstance().getSceneManager().setupRequest(this.adRequest, this.getHost());
               this.lastLoadTime = now;
               this.retriesLeft = this.loadTimeoutSeconds;
               //开启广告加载
               this.adLoader.resume();
               // 检查广告loader是否完成
               if (!this.adLoader.isFinished()) {
                  this.adLoader.release();
                  ReportManager.getInstance().getCacheHolder().onAdSceneBegin(this.placement);
                  // 1秒后再检查
                  this.scheduleNextCheck();
               } else if (!this.adLoader.isReady()) {
                  ReportManager.getInstance().getCacheHolder().onAdSceneBegin(this.placement);
                  if (this.tryShowAd(this.adLoader)) {
                     this.onStopped();
                  }
               } else {
                  // 广告loader完成，准备就绪
                  ReportManager.getInstance().getCacheHolder().onAdSceneBegin(this.placement);
                  // 延迟一秒后，再检查 广告loader情况
                  this.scheduleNextCheck();
               }

               // True means the load was accepted, not that an ad showed.
               return true;
            }
         }
      }

      public void setListener(AdSchedulerListener adRequest) {
         this.listener = adRequest;
      }

      public void setStateListener(AdStateListener listener) {
         this.stateListener = listener;
      }

      public void setLoadTimeout(int seconds) {
         this.loadTimeoutSeconds = seconds;
      }

      public boolean matchesPlacement(String placement) {
         return TextUtils.equals(this.placement, placement);
      }

      /**
       * Removing the posted callback ends polling; stopping an already stopped slot does not
       * notify the state listener again.
       */
      public void stop() {
         try {
            this.handler.removeCallbacks(this);
            // Set through setState, so the state listener dismisses the loading dialog on stop.
            this.setState(4);
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

      public boolean isLoaded() {
         return this.adLoader != null && this.adLoader.hasError();
      }

      public int getRequestSerial() {
         return this.requestSerial;
      }

      /**
       * Shown lasts until resetIfShown, stop or a new load changes the state.
       */
      public boolean isShown() {
         return this.state == 3;
      }

      /**
       * One check, run on the handler about a second after scheduling: spends one try, shows if
       * possible, tries the fallback only when the count reaches zero, and otherwise lets
       * retryOrFinish post the next check or give up.
       */
      @Override
      public void run() {
         --this.retriesLeft;
         LogUtils.i("checkTimes = " + this.retriesLeft);
         boolean consumed = this.tryShowAd(this.adLoader);
         if (consumed) {
            LogUtils.i("show Ad stop loading");
            this.onStopped();
         } else {
            if (this.retriesLeft <= 0 && this.tryShowFallback()) {
               LogUtils.i("show AdFallback stop loading");
               this.onStopped();
            } else {
               // 1秒后再检查，或结束加载
               this.retryOrFinish();
            }

         }
      }

      /**
       * Invalidates the old id, so events carrying it no longer match.
       */
      public void resetSlotId() {
         this.slotId = UUID.randomUUID().toString();
      }

      public void attachContext(Context context) {
         if (this.adLoader != null) {
            this.adLoader.init(context);
         }

      }

      /**
       * Only shown slots return to idle, through setState so the listener hears the change.
       */
      public void resetIfShown() {
         if (this.isShown()) {
            this.setState(1);
         }

      }

      /**
       * Untagged, non-click load with the given serial.
       */
      public boolean startPreload(int serial) {
         return this.startLoad(serial, (String)null, false);
      }
   }

   /**
    * Wraps a placement used as the pending tag.
    */
   private static final class AdTag {
      public final String tag;

      private AdTag(String tag) {
         this.tag = tag;
      }
   }

   /**
    * Holds the request context weakly so a slot does not keep it from being collected; getHost
    * returns null after that.
    */
   private static class HostHolder {
      private final WeakReference<RequestContext> host;

      @Nullable
      public RequestContext getHost() {
         return this.host.get();
      }

      /**
       * Alive means the host is still reachable, has a lifecycle and is not DESTROYED.
       */
      public boolean isHostAlive() {
         RequestContext host = this.getHost();
         return host != null && host.getRequestLifecycle() != null
               && host.getRequestLifecycle().getCurrentState() != Lifecycle.State.DESTROYED;
      }

      private HostHolder(RequestContext host) {
         this.host = new WeakReference<>(host);
      }
   }
}
