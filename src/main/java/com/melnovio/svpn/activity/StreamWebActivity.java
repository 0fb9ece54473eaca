/*
 * Shows one web page through the app's VPN proxy and ties the page to the VPN connection and to
 * reward-ad dialogs. onCreate reads the intent extras and then performs a click on the refresh
 * view, which runs connectOrPrompt: it connects to the chosen region through QuickConnect, loads
 * the page directly if a VPN is already up, or asks the user to connect. EventBus messages about
 * VPN state drive the rest: a confirmed connection leads through onReconnected and startProxyLoad
 * to a proxied WebView, and a disconnect opens the run-out dialog. Leaving always goes through a
 * confirm dialog and may show a back ad before finishing. The connecting and pendingReconnect
 * flags, the dialog fields and the main-thread handler are shared across these paths.
 */
package com.melnovio.svpn.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.ToastUtils;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.AgentWebSettingsImpl;
import com.just.agentweb.DefaultWebClient;
import com.just.agentweb.IAgentWebSettings;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.melnovio.common.BaseApp;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.ad.AdHolders;
import com.melnovio.common.ad.scene.AdEventListener;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.connect.ConnectInfo;
import com.melnovio.common.connect.ConnectManager;
import com.melnovio.common.connect.vpn.VpnManager;
import com.melnovio.common.connect.vpn.VpnMessages;
import com.melnovio.common.connect.vpn.VpnState;
import com.melnovio.common.dialog.LifecycleDialog;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.report.LogUploader;
import com.melnovio.common.report.ReportManager;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.RxErrorUtils;
import com.melnovio.svpn.QuickConnect;
import com.melnovio.svpn.R;
import com.melnovio.svpn.dialog.EarnMoreAtRunOutOfDialog;
import com.melnovio.svpn.dialog.EarnMoreDialog;
import com.melnovio.svpn.dialog.StreamExitConfirmDialog;
import com.melnovio.svpn.fragment.QuickConnectDialog;
import com.melnovio.svpn.helper.WebViewHelper;

import com.melnovio.common.api.error.ExceptionHelper;
import app.executor.TaskPoster;
import reward.RewardAdController;
import webagent.WebAgent;
import webagent.WebAgentImpl;

import java.io.Closeable;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StreamWebActivity extends BaseActivity {
    private static final String TAG = "StreamWebActivity";
    /**
     * Request code used by openFileChooseProcess and matched in onActivityResult, but only after
     * QuickConnect has declined the result.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 0x9001;
    @BindView(R.id.fit_sys)
    View fitSys;
    @BindView(R.id.title)
    TextView tvTitle;
    @BindView(R.id.iv_refresh)
    View refresh;
    @BindView(R.id.web_error_root)
    View errorRoot;
    @BindView(R.id.web_error_text)
    TextView errorText;
    @BindView(R.id.iv_timer)
    View timer;
    @BindView(R.id.web_content)
    ViewGroup content;
    /**
     * Main-looper handler that carries resumeAdTask and showDialogTask and is handed to the timer
     * ad scheduler; releaseResources drops every callback and message on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Not installed on the WebView itself; webClient consults it in shouldOverrideUrlLoading when
     * the base client does not handle a URL.
     */
    private final UrlLoadingClient urlLoadingClient = new UrlLoadingClient();
    private WebAgent agentWeb;
    private ValueCallback<Uri> fileUploadCallback;
    /**
     * Set by onShowFileChooser and cleared in onActivityResult after a result or cancel is
     * delivered.
     */
    private ValueCallback<Uri[]> fileUploadCallbacks;
    /**
     * Stays null when the intent has no region extra; connectOrPrompt then depends on whether a
     * VPN is already running.
     */
    private RegionList.Region region;
    private PopupMenu toolbarMenu;
    private ErrorViewClient errorHandler;
    private String webUrl;
    private String regionSiteTitle;
    private AdEventListener adScene;
    private AdFinishCloser adFinishCloser;
    /**
     * True only while connect is tearing down the current connection before a delayed reconnect;
     * onDisconnect returns early while it is set, so that teardown does not open the run-out
     * dialog.
     */
    private boolean connecting = false;
    /**
     * Set whenever a connect is started; onReconnected clears it and runs the network check, so
     * the check happens once per connect even if several connected events arrive.
     */
    private boolean pendingReconnect = false;
    private LoadingIndicator loadingIndicator;
    private CancellationSignal quickConnectCancelSignal;
    /**
     * Tag attached to reward-ad requests from the run-out dialog; onRewardTicket compares it with
     * the reward label and replaces it after a match, so one ticket reloads the page once.
     */
    private String rewardTicketId = UUID.randomUUID().toString();
    /**
     * Posted 30 seconds after showEarnMoreDialog builds the earn-more dialog.
     */
    private final Runnable showDialogTask = this::showPendingDialog;

    /**
     * Uses createIntent with needUpdate false, so no log upload is scheduled; a null intent (empty
     * url or null activity) only shows a toast.
     */
    static public void start(Activity activity, RegionList.Region r, String region, String url) {
        Intent intent = createIntent(activity, r, region, url, false);
        if (intent == null) {
            ToastUtils.showAppMessage("wrong intent");
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * These four dialog fields are nulled together by dismissDialogs before any of them is
     * dismissed.
     */
    private LifecycleDialog earnMoreDialog;
    private LifecycleDialog runOutDialog;
    private LifecycleDialog endedDialog;
    private LifecycleDialog browsingEarnDialog;
    /**
     * Script text looked up in parseIntent for the starting URL and run by webClient after each
     * finished page; null or empty means nothing is run.
     */
    private String pageScript;
    /**
     * Posted 10 seconds after the earn-more dialog is built; unlike showDialogTask it is not
     * removed by unbindEventCallbacks, only by releaseResources or by the next showEarnMoreDialog.
     */
    private final Runnable resumeAdTask = StreamWebActivity::resumeAds;

    /**
     * Dismiss listener of the earn-more dialog; reveals the timer view, whose click opens the
     * browsing dialog, and onDisconnect and onError hide it again.
     */
    private void showTimer(DialogInterface dialogInterface) {
        timer.setVisibility(View.VISIBLE);
    }

    /**
     * Each OnceToken is created per dialog instance, so the shown event is tracked once even if
     * the same dialog is shown again.
     */
    private void trackComingEndShown(OnceToken token, DialogInterface dialogInterface) {
        boolean first = token.tryAcquire();
        if (first) {
            trackEvent("sms_tiktok_comingend_show");
        }
    }


    /**
     * The confirm and cancel buttons of this dialog share one token, so only the first tap on
     * either is tracked; the reward preload request is still sent on every confirm tap.
     */
    private void onComingEndWatch(OnceToken token, DialogInterface dialogInterface, int i) {
        boolean first = token.tryAcquire();
        if (first) {
            trackEvent("sms_tiktok_comingend_watch");
        }
        reportRewardClick("click_earn_more_connected");
    }

    /**
     * The dialog is built with disableAutoDismiss, so it stays open after the tagged reward
     * request; onRewardTicket dismisses it when a reward arrives.
     */
    private void onRunOutWatch(OnceToken token, DialogInterface dialog, int i) {
        boolean first = token.tryAcquire();
        if (first) {
            trackEvent("sms_tiktok_ended_watch");
        }
        reportRewardClickWithTicket("click_earn_more_run_out_of");
    }


    /**
     * Cancelling the run-out dialog leaves the page through the same path as confirming the exit
     * dialog, including the possible back ad.
     */
    private void onRunOutCancel(OnceToken token, DialogInterface dialog, int i) {
        dialog.dismiss();
        boolean first = token.tryAcquire();
        if (first) {
            trackEvent("sms_tiktok_ended_cancel");
        }
        onExitConfirmed();
    }


    private void trackRunOutShown(OnceToken token, DialogInterface dialog) {
        boolean first = token.tryAcquire();
        if (first) {
            trackEvent("sms_tiktok_ended_show");
        }
    }

    /**
     * Disabling refresh prevents repeated connect attempts; startProxyLoad, onDisconnect, onError
     * and reloadWithRegion enable it again.
     */
    private void onRefreshClicked(View v) {
        refresh.setEnabled(false);
        connectOrPrompt();
    }

    /**
     * Returns null for an empty url or a null context. A null region is stored as an empty string,
     * which parseIntent treats as no region; needUpdate is stored under the key needUpload and
     * read by scheduleUpload.
     */
    static public Intent createIntent(Context context, RegionList.Region region, String region_site, String url, boolean needUpdate) {
        if (TextUtils.isEmpty(url)) {
            LogUtils.w(TAG, "startWebActivity but url is null");
            return null;
        }
        if (context == null) {
            return null;
        }
        Intent intent = new Intent(context, StreamWebActivity.class);
        intent.putExtra("web_url", url);
        intent.putExtra("region_site_title", region_site);
        intent.putExtra("needUpload", needUpdate);
        String r = (region == null) ? "" : JsonUtils.toJson(region);
        intent.putExtra("region", r);
        return intent;
    }

    /**
     * back separates the system back key from the toolbar back button for tracking; both open the
     * same confirm dialog with fresh tokens.
     */
    private void showExitConfirm(boolean back) {
        if (back) {
            trackEvent("sms_tiktok_click_systemback");
        } else {
            trackEvent("sms_tiktok_click_back");
        }
        final OnceToken ok_token = new OnceToken();
        final OnceToken showToken = new OnceToken();
        new StreamExitConfirmDialog(this)
                .setConfirmListener((dialog, which) -> onExitConfirm(ok_token, dialog, which))
                .setCancelListener((dialog, which) -> onExitCancel(ok_token, dialog, which))
                .withShowListener(dialog -> trackExitShown(showToken, dialog))
                .show();
    }

    /**
     * Cancel and confirm share ok_token, so whichever button is tapped first is the only one
     * tracked.
     */
    private void onExitCancel(OnceToken ok_token, DialogInterface dialog, int which) {
        dialog.dismiss();
        boolean first = ok_token.tryAcquire();
        if (first) {
            trackEvent("sms_tiktok_tips_cancel");
        }
    }


    private void onExitConfirm(OnceToken ok_token, DialogInterface dialog, int which) {
        dialog.dismiss();
        boolean first = ok_token.tryAcquire();
        if (first) {
            trackEvent("sms_tiktok_tips_confirm");
        }
        onExitConfirmed();
    }

    private void trackExitShown(OnceToken showToken, DialogInterface dialog) {
        boolean first = showToken.tryAcquire();
        if (first) {
            trackEvent("sms_tiktok_tips_show");
        }
    }

    /**
     * Pads the fit_sys view by the top system window inset, then consumes all system window insets
     * so views below do not apply them again.
     */
    private static WindowInsets applyTopInset(View layout, WindowInsets insets) {
        layout.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
        return insets.consumeSystemWindowInsets();
    }

    /**
     * Called from the popup menu with the WebAgent's current URL; the VIEW intent lets the system
     * choose the handler.
     */
    private void openInDefaultBrowser(String url) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        startActivity(intent);
    }


    /**
     * Preloads ads for this activity and tells the controller the app is in the foreground.
     */
    private void initAds() {
        AdController ac = AdController.getInstance();
        ac.preload(this);
        ac.onForeground();
    }

    /**
     * From here on, refresh reloads the page instead of reconnecting, and the loading overlay is
     * hidden. clearWebView resets the old WebView and restores the proxy before a new proxy is set
     * from the VPN session's host and local port. In Gts mode the page loads without a proxy;
     * otherwise WebViewHelper.setupProxy calls initWebView once the proxy is in place. If setup
     * throws, only a toast appears and the page is not loaded.
     */
    private void startProxyLoad() {
        refresh.setEnabled(true);
        refresh.setOnClickListener(this::reloadPage);
        loadingIndicator.hide();
        String h = VpnManager.getInstance().getSession2().getProxyHost();
        int p = VpnManager.getInstance().getSession2().getLocalPort();
        clearWebView();
        ConnectInfo connectInfo = ConnectManager.getInstance().getCurrentConnect();
        if (connectInfo != null && connectInfo.isGts()) {
            LogUtils.d("skip proxy setting in Gts mode due to unsupported");
            initWebView();
            return;
        }
        try {
            WebViewHelper.setupProxy(this, h, p, this::initWebView);
        } catch (Throwable t) {
            t.printStackTrace();
            ToastUtils.showAppMessage("Fail to setup WebView," + t.getMessage());
        }
    }

    /**
     * Every event is reported together with regionSiteTitle, which may be null when the intent had
     * no title.
     */
    private void trackEvent(String key) {
        ReportManager.reportSnsEvent(regionSiteTitle, key);
    }

    /**
     * Used by the earn-more and browsing dialogs; reportRewardClickWithTicket is the tagged form
     * used by the run-out dialog.
     */
    private void reportRewardClick(String event) {
        adScene.onPreloadRequest("reward_ads_main", event);
    }


    private void reportRewardClickWithTicket(String event) {
        adScene.requestTaggedAd(rewardTicketId, "reward_ads_main", event);
    }


    /**
     * Errors are only printed because this runs both before each proxied load and during teardown;
     * the proxy is restored even when no WebView exists yet.
     */
    private void clearWebView() {
        try {
            WebView web = agentWeb == null ? null : agentWeb.getWebView();
            if (web != null) {
                WebViewHelper.resetWebView(web);
            }
            WebViewHelper.restoreProxy(this);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private boolean parseIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            LogUtils.e(TAG, "intent null");
            ToastUtils.showAppMessage("error intent");
            return false;
        }
        regionSiteTitle = intent.getStringExtra("region_site_title");
        webUrl = intent.getStringExtra("web_url");
        if (webUrl == null || webUrl.isEmpty() || !webUrl.startsWith("http")) {
            LogUtils.e(TAG, "invalid url = " + webUrl);
            return false;
        }
        pageScript = AppConfigManager.getInstance().getSnsJsCode(webUrl);
        final String region_in_json = intent.getStringExtra("region");
        if (TextUtils.isEmpty(region_in_json)) {
            return true;
        }
        try {
            region = JsonUtils.fromJson(region_in_json, RegionList.Region.class);
        } catch (Exception e) {
            LogUtils.e(TAG, "region " + e);
            ToastUtils.showAppMessage("error parse");
            return false;
        }
        if (region == null) {
            ToastUtils.showAppMessage("error intent parse");
            return false;
        }
        return true;
    }

    /**
     * The class name is passed as the ad tag; AdFinishCloser finishes the activity when an ad
     * event carries the same tag. False means no ad was shown and the caller must exit itself.
     */
    private boolean tryShowBackAd() {
        return AdController.getInstance().showBackAd(this, this.getClass().getName(), null);
    }


    private void onSetupComplete() {
    }


    /**
     * The popup menu is built once, on first use, and anchored to the first view passed in.
     */
    private void showToolbarMenu(View view) {
        if (toolbarMenu == null) {
            toolbarMenu = new PopupMenu(this, view);
            toolbarMenu.inflate(R.menu.toolbar_menu);
            toolbarMenu.setOnMenuItemClickListener(menuListener);
        }
        toolbarMenu.show();
    }

    /**
     * Both items return true even when agentWeb is still null and nothing happens; unknown ids
     * return false.
     */
    private final PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.refresh) {
                if (agentWeb != null) {
                    agentWeb.reload();
                }
                return true;
            }
            if (item.getItemId() == R.id.default_browser) {
                if (agentWeb != null) {
                    openInDefaultBrowser(agentWeb.getUrl());
                }
                return true;
            }
            return false;
        }
    };

    @OnClick(R.id.iv_back)
    public void onBackClick(View view) {
        // Toolbar back and system back both go through the exit confirm dialog instead of closing
        // at once.
        showExitConfirm(false);
    }


    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called here; onExitConfirmed calls it only after the user
        // confirms and no back ad was shown.
        showExitConfirm(true);
    }

    /**
     * Builds the dialog but does not show it: the ad task is posted for 10 seconds and the show
     * task for 30. Removing both first keeps only one pending copy of each when reconnects repeat.
     * For VIP users nothing is built or posted, and earnMoreDialog keeps whatever dismissDialogs
     * left, which is null.
     */
    private void showEarnMoreDialog() {
        if (isVip()) {
            return;
        }
        EarnMoreDialog dialog = new EarnMoreDialog(this);
        earnMoreDialog = dialog;
        final OnceToken ok_token = new OnceToken();
        final OnceToken showToken = new OnceToken();
        dialog.setConfirmListener((di, which) -> onComingEndWatch(ok_token, di, which))
                .setCancelListener((di, which) -> onComingEndCancel(ok_token, di, which))
                .withDismissListener(di -> showTimer(di))
                .withShowListener(di -> trackComingEndShown(showToken, di))
                .disableAutoDismiss()
                .withCancelable(false)
                .withCanceledOnTouchOutside(false);
        // Removing before posting resets both delays to start from this reconnect.
        handler.removeCallbacks(resumeAdTask);
        handler.removeCallbacks(showDialogTask);
        handler.postDelayed(resumeAdTask, TimeUnit.SECONDS.toMillis(10));
        handler.postDelayed(showDialogTask, TimeUnit.SECONDS.toMillis(30));
    }

    /**
     * Open dialogs are dismissed even for VIP users; only the new run-out dialog is skipped for
     * them.
     */
    private void showRunOutDialog() {
        dismissDialogs();
        if (isVip()) {
            return;
        }
        final OnceToken ok_token = new OnceToken();
        final OnceToken showToken = new OnceToken();
        runOutDialog = new EarnMoreAtRunOutOfDialog(this)
                .setConfirmListener((dialog, i) -> onRunOutWatch(ok_token, dialog, i))
                .setCancelListener((dialog, i) -> onRunOutCancel(ok_token, dialog, i))
                .withShowListener(dialog -> trackRunOutShown(showToken, dialog))
                .disableAutoDismiss()
                .withCancelable(false)
                .withCanceledOnTouchOutside(false);
        // Unlike the earn-more dialog, this one is shown at once, and it cannot be dismissed by
        // back or an outside touch.
        runOutDialog.show();
    }

    private void onComingEndCancel(OnceToken token, DialogInterface dialog, int i) {
        dialog.dismiss();
        boolean first = token.tryAcquire();
        if (first) {
            trackEvent("sms_tiktok_comingend_cancel");
        }
    }

    /**
     * Same checks as start; a fragment with no context yields a null intent and only a toast.
     */
    public static void startFromFragment(Fragment fragment, RegionList.Region region, String region_site, String url) {
        Intent intent = createIntent(fragment.getContext(), region, region_site, url, false);
        if (intent == null) {
            ToastUtils.showAppMessage("wrong intent");
            return;
        }
        fragment.startActivity(intent);
    }

    /**
     * Synchronized so exactly one caller gets true; every later call returns false.
     */
    private static class OnceToken {
        private boolean acquired = false;

        public synchronized boolean tryAcquire() {
            if (!acquired) {
                acquired = true;
                return true;
            }
            return false;
        }

    }

    /**
     * A result of 0 is RESULT_CANCELED, replacing the RESULT_OK set in onCreate, but only when
     * QuickConnect reports it cancelled a pending connect.
     */
    private void restoreResult() {
        try {
            if (QuickConnect.INSTANCE.cancelPendingConnect()) {
                setResult(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Removes only the delayed earn-more show; the ad task posted beside it stays queued.
     */
    private void unbindEventCallbacks() {
        handler.removeCallbacks(showDialogTask);
    }

    /**
     * Fields are copied and nulled before any dismiss runs, so dismiss listeners such as
     * showTimer, or a later showPendingDialog, already see the cleared fields.
     */
    private void dismissDialogs() {
        LifecycleDialog dlg1 = earnMoreDialog;
        LifecycleDialog dlg2 = runOutDialog;
        LifecycleDialog dlg3 = endedDialog;
        LifecycleDialog dlg4 = browsingEarnDialog;

        earnMoreDialog = null;
        runOutDialog = null;
        endedDialog = null;
        browsingEarnDialog = null;

        dismissAll(dlg1, dlg2, dlg3, dlg4);
    }

    /**
     * Precedence is regionSiteTitle, then the page title, then the region's display name, then
     * "Browse". For example, with no site title and no region, an empty page title shows "Browse".
     */
    private void updateTitle(String title) {
        if (!TextUtils.isEmpty(regionSiteTitle)) {
            title = regionSiteTitle;
        }
        tvTitle.setText((!TextUtils.isEmpty(title) ? title : (region == null ? "Browse" : region.getRegionDisplayName())));
    }

    /**
     * Posts to mainHandler rather than handler, so the removeCallbacksAndMessages call in
     * releaseResources does not cancel this upload.
     */
    private void scheduleUpload() {
        Intent intent = getIntent();
        if (intent.getBooleanExtra("needUpload", false)) {
            mainHandler.postDelayed(StreamWebActivity::sendFeedback, TimeUnit.SECONDS.toMillis(5));
        }
    }


    /**
     * Reached from onExitConfirmed and again from onDestroy, so each step must tolerate running
     * twice: removals and dismissals on cleared fields do nothing and the EventBus unregister is
     * wrapped in try.
     */
    private void releaseResources() {
        handler.removeCallbacksAndMessages(null);
        restoreResult();
        clearWebView();
        dismissDialogs();
        unbindEventCallbacks();
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The upload is tagged "feedback"; errors are absorbed by the no-op transformer.
     */
    private static void sendFeedback() {
        LogUploader.getInstance().uploadLogs("feedback").as(RxErrorUtils.noopSingleTransformer());
    }

    /**
     * Despite the name, checks only whether the VPN is running; when it is not, the quick-connect
     * dialog is shown and false is returned.
     */
    private boolean checkLoggedIn() {
        ConnectManager cm = ConnectManager.getInstance();
        if (cm.isVpnRunning()) {
            return true;
        }
        QuickConnectDialog.showInActivity(this);
        return false;
    }

    private boolean isVip() {
        return UserManager.getInstance().isVip();
    }

    /**
     * Overlay on the content root that animates the leader text with a growing row of dots, one
     * step per second, using stateText's message queue; close only removes the pending step.
     */
    private static class LoadingIndicator implements Runnable, Closeable {
        private final TextView stateText;
        private final View hitContent;
        private final CharSequence leader;
        private final StringBuilder dots;
        private final int maxDots;
        private final long intervalMs = TimeUnit.SECONDS.toMillis(1);
        private int dotIndex = 0;

        private final ProgressBar progressBar;
        private long showCount = 0;

        private LoadingIndicator(View container, CharSequence leader) {
            hitContent = container.findViewById(R.id.hit_content);
            stateText = container.findViewById(R.id.tv_connect_state);
            progressBar = container.findViewById(R.id.pb_loading);
            this.leader = leader;
            // Holds the leader plus five dots; run shows a prefix of it.
            this.dots = new StringBuilder(leader).append(".....");
            maxDots = 5;
        }

        /**
         * Closes the previous indicator so its queued animation step cannot keep writing to the
         * shared views.
         */
        public static LoadingIndicator create(LoadingIndicator indicator, View container, CharSequence leader) {
            if (indicator != null) {
                indicator.close();
            }
            return new LoadingIndicator(container, leader);
        }

        @Override
        public void close() {
            stateText.removeCallbacks(this);
        }

        public void hide() {
            hitContent.setVisibility(View.GONE);
            close();
        }

        /**
         * The first show has a transparent background, later shows use the white drawable. The
         * dots restart and any queued step is removed before posting, so only one animation loop
         * runs.
         */
        public void show2() {
            if (showCount <= 0) {
                hitContent.setBackgroundColor(Color.TRANSPARENT);
            } else {
                hitContent.setBackgroundResource(R.drawable.loading_bg_white);
            }
            showCount += 1;
            hitContent.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            dotIndex = 0;
            stateText.removeCallbacks(this);
            stateText.post(this);
        }

        /**
         * Stops the dots and hides the progress bar, leaving the message as a static state.
         */
        public void showMessage(CharSequence message) {
            close();
            stateText.setText(message);
            hitContent.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        /**
         * With leader "Connecting" (10 chars), dotIndex goes 1, 2, 3, 4, 5 and then wraps to 0,
         * showing "Connecting." up to "Connecting....." and then "Connecting"; each run posts
         * itself again until close.
         */
        @Override
        public void run() {
            dotIndex = dotIndex + 1;
            if (dotIndex > maxDots) {
                dotIndex = 0;
            }
            stateText.setText(dots.substring(0, leader.length() + dotIndex));
            stateText.postDelayed(this, intervalMs);
        }
    }

    /**
     * Holds the activity only weakly, so a registered subscriber does not keep a destroyed
     * activity alive; it unregisters itself after finishing the activity or when closed.
     */
    public static class AdFinishCloser implements Closeable {
        private final WeakReference<Activity> activityRef;

        public AdFinishCloser(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void close() {
            try {
                EventBus.getDefault().unregister(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void register() {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }

        /**
         * Ignores events for other tags and activities already finishing or destroyed; the tag
         * matches the class name passed in tryShowBackAd.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onAdFinish(AdHolders.RequestHolder wrapper) {
            Activity activity = activityRef.get();
            if (wrapper == null || activity == null) return;
            String className = activity.getClass().getName();
            if (!TextUtils.equals(className, wrapper.tag)) return;

            if (!activity.isDestroyed() && !activity.isFinishing()) {
                activity.finish();
                close();
            }
        }
    }

    /**
     * Only enabled toggles act; disabled toggles leave the page as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VpnMessages.ToggleState event) {
        if (event.enabled) {
            onReconnected();
        }
    }

    private void dismissDialog(Dialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Null entries are skipped so callers can pass fields that were never set.
     */
    private void dismissAll(Dialog... dialogs) {
        if (dialogs == null) return;
        for (Dialog d : dialogs) {
            if (d == null) continue;
            dismissDialog(d);
        }
    }

    /**
     * When QuickConnect reports a disconnect, connecting stays true until connectWithRegion runs
     * 800 ms later, which silences onDisconnect for that teardown; the owner region is set first,
     * falling back to the target. Otherwise the connect starts at once. The loading overlay is
     * shown in both cases.
     */
    private void connect(@NonNull RegionList.Region target) {
        connecting = true;
        QuickConnect quickConnect = QuickConnect.INSTANCE;
        if (quickConnect.disconnect()) {
            RegionList.Region ownerRegion = LineManager.getInstance().findRegionForOwner(target);
            if (ownerRegion == null) {
                ownerRegion = target;
            }
            LineManager.getInstance().setRegion(ownerRegion);
            TaskPoster.postToPosterDelayed(() -> connectWithRegion(target), 800);
        } else {
            connecting = false;
            pendingReconnect = true;
            quickConnectCancelSignal = quickConnect.startConnect(this, this, target, quickConnectListener);
        }
        loadingIndicator.show2();
    }

    /**
     * Every callback is left empty; connection outcome reaches this activity through EventBus
     * messages instead.
     */
    private final QuickConnect.ConnectListener quickConnectListener = new QuickConnect.ConnectListener() {
        @Override
        public void onRegistered() {

        }

        @Override
        public void onRegisterFailed() {

        }

        @Override
        public void onMessage(String message) {

        }

        @Override
        public void onUserReady() {

        }
    };

    /**
     * Clears the silencing flag and marks a pending reconnect just before the connect starts.
     */
    private void connectWithRegion(RegionList.Region target) {
        connecting = false;
        pendingReconnect = true;
        quickConnectCancelSignal = QuickConnect.INSTANCE.startConnect(this, this, target, quickConnectListener);
    }


    /**
     * A region from the intent or from reloadWithRegion always forces a connect, even if a VPN is
     * already running.
     */
    private void connectOrPrompt() {
        RegionList.Region target = region;
        if (target != null) {
            connect(target);
            return;
        }
        if (ConnectManager.getInstance().isVpnRunning()) {
            startProxyLoad();
        } else {
            QuickConnectDialog.showInActivity(this);
        }
    }

    /**
     * Does nothing if the activity is finishing or destroyed, or if dismissDialogs or the VIP path
     * left earnMoreDialog null.
     */
    private void showPendingDialog() {
        if (!isDestroyed() && !isFinishing()) {
            Dialog dialog = earnMoreDialog;
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    /**
     * Only the first call builds the AgentWeb and loads webUrl. Later calls load webUrl into the
     * existing WebView.
     */
    private synchronized void initWebView() {
        // Later calls only reload webUrl, so a URL set by reloadWithRegion is applied to the
        // existing WebView.
        if (agentWeb != null) {
            WebView existing = agentWeb.getWebView();
            if (existing != null) {
                existing.loadUrl(webUrl);
            }
            return;
        }
        // A view can have only one parent, so the error view is removed from the layout before
        // AgentWeb attaches it as the main-frame error view.
        if (errorRoot.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) errorRoot.getParent();
            parent.removeView(errorRoot);
        }
        // Removing first keeps the listener from being registered twice.
        errorRoot.removeOnAttachStateChangeListener(errorRootAttachListener);
        errorRoot.addOnAttachStateChangeListener(errorRootAttachListener);
        // -1 is MATCH_PARENT; webClient and chromeClient are this activity's clients, and opening
        // other apps is set to DISALLOW in the library.
        AgentWeb web = AgentWeb.with(this)
                .setAgentWebParent(content, new ViewGroup.LayoutParams(-1, -1))
                .useDefaultIndicator()
                .setWebChromeClient(chromeClient)
                .setWebViewClient(webClient)
                .setMainFrameErrorView(errorRoot)
                .setSecurityType(AgentWeb.SecurityType.DEFAULT_CHECK)
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DISALLOW)
                .setAgentWebWebSettings(new CookieAgentWebSettings())
                .createAgentWeb()
                .ready()
                .go(webUrl);
        agentWeb = new WebAgentImpl(web);
    }

    /**
     * Returns unless VpnState reports running. Open dialogs and the pending show are cleared, the
     * page is loaded through the proxy and a new earn-more cycle is scheduled; the network check
     * runs once per pending connect.
     */
    private void onReconnected() {
        if (!VpnState.isRunning()) return;
        dismissDialogs();
        unbindEventCallbacks();
        startProxyLoad();
        onSetupComplete();
        showEarnMoreDialog();
        if (pendingReconnect) {
            pendingReconnect = false;
            VpnManager.getInstance().checkNetAfterConnected();
        }
    }


    /**
     * The closer is registered once, before the back ad is requested, so the ad's finish event can
     * close the activity. Without an ad, resources are released and super.onBackPressed is called
     * directly, which skips the exit dialog that this class's onBackPressed would open.
     */
    private void onExitConfirmed() {
        String reportId = String.valueOf(SystemClock.elapsedRealtimeNanos());
        synchronized (this) {
            if (adFinishCloser == null) {
                adFinishCloser = new AdFinishCloser(this);
                adFinishCloser.register();
            }
        }

        restoreResult();
        if (!tryShowBackAd()) {
            releaseResources();
            super.onBackPressed();
        }
    }

    /**
     * Reloads only when the target is allowed and not none.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnected(VpnMessages.ServiceTarget event) {
        if (event.isAllowed() && !event.isNone()) {
            onReconnected();
        }
    }

    /**
     * The timer is hidden on every such message; while connecting is set the rest is skipped,
     * otherwise refresh is enabled and the run-out dialog replaces any open dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDisconnect(VpnMessages.StatusFlags message) {
        timer.setVisibility(View.GONE);
        if (connecting) return;
        refresh.setEnabled(true);
        dismissDialogs();
        unbindEventCallbacks();
        showRunOutDialog();
    }

    /**
     * The session prefix is shortened, so "getSessionError => timeout" shows as
     * "Failed:\n[Session]timeout"; refresh is enabled for a retry.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onError(VpnMessages.ConnectResult evt) {
        timer.setVisibility(View.GONE);
        refresh.setEnabled(true);
        String msg = ExceptionHelper.extractReportMessage(evt.throwable, evt.message);
        if (!TextUtils.isEmpty(msg)) {
            msg = msg.replace("getSessionError => ", "[Session]");
        }
        loadingIndicator.showMessage("Failed:\n" + msg);
        dismissDialogs();
    }

    /**
     * Bound in onCreate; startProxyLoad later rebinds refresh to reloadPage.
     */
    private void onRetryClicked(View view) {
        refresh.setEnabled(false);
        connectOrPrompt();
    }

    /**
     * Reloads only while the VPN is running; otherwise the quick-connect dialog opens and nothing
     * reloads.
     */
    private void reloadPage(View v) {
        boolean yes = checkLoggedIn();
        if (yes && agentWeb != null) {
            agentWeb.reload();
        }
    }

    /**
     * Replaces the region, title and URL, rebinds refresh to the connect path and clicks it, which
     * disables refresh and runs connectOrPrompt with the new values.
     */
    public void reloadWithRegion(RegionList.Region region, String title, String url) {
        this.region = region;
        regionSiteTitle = title;
        webUrl = url;
        updateTitle(title);
        refresh.setEnabled(true);
        refresh.setOnClickListener(this::onRefreshClicked);
        refresh.performClick();
    }

    /**
     * Any reward event closes the open dialogs, but only a label equal to the current ticket
     * triggers a reload; the ticket is replaced first, so a repeated event with the old label does
     * nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRewardTicket(RewardAdController.RewardDetail event) {
        dismissDialogs();
        if (TextUtils.equals(event.label, rewardTicketId)) {
            rewardTicketId = UUID.randomUUID().toString();
            reloadWithRegion(region, regionSiteTitle, webUrl);
        }
    }

    /**
     * Cookie acceptance, including third-party cookies for this WebView, is set before the base
     * settings are applied; the user agent string is set after them so the base class cannot
     * replace it.
     */
    private static class CookieAgentWebSettings extends AgentWebSettingsImpl {
        @Override
        public IAgentWebSettings<?> toSetting(WebView webView) {
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            cm.setAcceptThirdPartyCookies(webView, true);
            IAgentWebSettings<?> ret = super.toSetting(webView);
            webView.getSettings().setUserAgentString("");
            return ret;
        }
    }

    /**
     * Returns true when it has taken over a non-web URL so the WebView does not load it.
     */
    private class UrlLoadingClient extends WebViewClient {
        private final boolean enabled = true;

        private static final String ABOUT_BLANK = "about:blank";
        public static final String HTTP_PREFIX = "http://";
        public static final String HTTPS_PREFIX = "https://";
        public static final String INTENT_PREFIX = "intent://";
        public static final String WEIXIN_PREFIX = "weixin://wap/pay?";
        public static final String ALIPAY_PREFIX = "alipays://";
        public static final String SMS_PREFIX = "sms:";
        public static final String GEO_PREFIX = "geo:0,0?q=";
        public static final String MAILTO_PREFIX = "mailto:";
        public static final String TEL_PREFIX = "tel:";

        /**
         * The intent URI is parsed, its component and selector cleared and the BROWSABLE category
         * added, then it is started only if some activity resolves it; any parse or start failure
         * returns false.
         */
        private boolean launchExternalApp(String url) {
            try {
                PackageManager pm = getPackageManager();
                Intent ai = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                ai.addCategory(Intent.CATEGORY_BROWSABLE);
                ai.setComponent(null);
                ai.setSelector(null);
                if (pm.resolveActivity(ai, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(ai);
                    return true;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return false;
        }

        /**
         * http, https and about:blank return false so the WebView loads them. Then come phone,
         * SMS, mail and geo links, then intent and WEIXIN_PREFIX URLs, which are consumed even if
         * no app opens. ALIPAY_PREFIX URLs fall through when no app resolves them. Any other
         * scheme gets a generic intent attempt, with market details links pinned to the
         * com.android.vending package, and true is returned even when nothing opens.
         */
        private boolean handleUrl(String url) {
            if (TextUtils.isEmpty(url)) return false;
            if (ABOUT_BLANK.equals(url) || url.startsWith(HTTP_PREFIX) || url.startsWith(HTTPS_PREFIX)) {
                return false;
            }
            boolean handled = handleCommonLink(url);
            if (handled) return true;
            if (url.startsWith(INTENT_PREFIX) || url.startsWith(WEIXIN_PREFIX)) {
                launchExternalApp(url);
                return true;
            }
            if (url.startsWith(ALIPAY_PREFIX) && launchExternalApp(url)) {
                return true;
            }
            try {
                PackageManager pm = getPackageManager();
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                if (url.startsWith("market://details")) {
                    intent.setPackage("com.android.vending");
                }
                if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * GEO_PREFIX matches only "geo:0,0?q=" URLs; a missing handler is printed and the link
         * still counts as handled.
         */
        private boolean handleCommonLink(String url) {
            if (url.startsWith(TEL_PREFIX) || url.startsWith(SMS_PREFIX) || url.startsWith(MAILTO_PREFIX)
                    || url.startsWith(GEO_PREFIX)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (ActivityNotFoundException activityNotFoundException) {
                    activityNotFoundException.printStackTrace();
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Newer WebViews call this request form; both overloads share handleUrl.
            return handleUrl(url) || super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url) || super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Not installed on the WebView; webClient forwards error callbacks here. Every error is
     * reported, but only errors tied to the main page show the error view.
     */
    private static class ErrorViewClient extends WebViewClient {
        private final View container;

        private final TextView errorText;

        private ErrorViewClient(View container, TextView errorText) {
            this.container = container;
            this.errorText = errorText;
        }

        private String getFailingUrl(WebResourceRequest req) {
            if (req == null) return null;
            Uri url = req.getUrl();
            return (url != null) ? url.toString() : null;
        }

        /**
         * Sends the error to the test report builder and records it as an exception whose message
         * holds the URL, code and description.
         */
        private void reportError(WebView view, int code, CharSequence desc, String failingUrl) {
            ReportManager.getInstance().getTestBuilder().reportWebViewError(code, desc, failingUrl);
            Throwable throwable = new Throwable("url:" + failingUrl + ",code:" + code + ",message:" + desc);
            AnalyticsLogger.getInstance().recordException2(throwable);
        }

        private void showErrorView(WebView view, int code, CharSequence desc, String failingUrl) {
            showError(view, String.valueOf(code), desc, failingUrl);
        }

        /**
         * Shows the container with text such as "404 Not Found" for code 404; Locale.ROOT keeps
         * the format independent of the device locale.
         */
        private void showError(WebView view, String code, CharSequence desc, String failingUrl) {
            container.setVisibility(View.VISIBLE);
            errorText.setText(String.format(Locale.ROOT, "%s %s", code, desc));
        }

        /**
         * Reported first, then filtered: sub-frame errors, a missing URL other than ERROR_BAD_URL,
         * and ERROR_UNKNOWN never show the view. Otherwise it is shown for host lookup failures, a
         * null URL, or a URL equal to the WebView's current or original URL.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            String failingUrl = getFailingUrl(request);
            reportError(view, error.getErrorCode(), error.getDescription(), failingUrl);
            int code = error.getErrorCode();
            if (!request.isForMainFrame()) return;
            if (failingUrl == null && code != WebViewClient.ERROR_BAD_URL) {
                return;
            }
            if (code == WebViewClient.ERROR_UNKNOWN) return;
            LogUtils.i(TAG, "onReceivedError:" + error.getDescription() + " code:" + error.getErrorCode() + " failingUrl:" + failingUrl + " getUrl:" + view.getUrl() + " getOriginalUrl:" + view.getOriginalUrl());

            if (code == WebViewClient.ERROR_HOST_LOOKUP || failingUrl == null
                    || failingUrl.equals(view.getUrl()) || failingUrl.equals(view.getOriginalUrl())) {
                showErrorView(view, code, error.getDescription(), failingUrl);
            }
        }

        /**
         * The older overload has no request, so there is no main-frame check; the other filters
         * match the request form.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            reportError(view, errorCode, description, failingUrl);
            if (failingUrl == null && errorCode != WebViewClient.ERROR_BAD_URL) return;
            if (errorCode == WebViewClient.ERROR_UNKNOWN) return;
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || failingUrl == null
                    || failingUrl.equals(view.getUrl()) || failingUrl.equals(view.getOriginalUrl())) {
                showErrorView(view, errorCode, description, failingUrl);
            }
        }

        /**
         * Any main-frame HTTP error shows the view, with no check on status range or URL.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            String failingUrl = getFailingUrl(request);
            reportError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), failingUrl);
            // Sub-resource HTTP errors are reported but never show the error view.
            if (!request.isForMainFrame()) return;
            showErrorView(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), failingUrl);
        }
    }

    /**
     * When AgentWeb attaches the error view, its parent frame is switched once to wrap-content
     * height with a transparent background; later attaches see WRAP_CONTENT already set and change
     * nothing.
     */
    private final View.OnAttachStateChangeListener errorRootAttachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            ViewParent parent = v.getParent();
            if (parent instanceof ViewGroup) {
                FrameLayout frame = (FrameLayout) parent;
                ViewGroup.LayoutParams lp = frame.getLayoutParams();
                if (lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    frame.setLayoutParams(lp);
                    frame.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
        }
    };

    /**
     * Feeds page titles into updateTitle, routes file choosing to a system picker and forwards
     * geolocation prompts.
     */
    private final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            updateTitle(title);
        }

        /**
         * 调起系统相册，触发文件上传选择
         */
        private void openFileChooseProcess() {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Choose"), FILE_CHOOSER_REQUEST_CODE);
        }

        // Returning true means the WebView waits for the stored callback, which onActivityResult
        // completes; the chooser parameters are ignored and only images are offered.
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            LogUtils.i("onShowFileChooser");
            AdController.getInstance().onFileChooserOpened();
            fileUploadCallbacks = filePathCallback;
            openFileChooseProcess();
            return true;
        }

        // Only the first geolocation prompt reaches the base class; later prompts in this activity
        // return without calling the callback.
        private boolean isGeolocationPermissionsRquest = false;

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            if (!isGeolocationPermissionsRquest) {
                isGeolocationPermissionsRquest = true;
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        }
    };

    /**
     * Client installed into AgentWeb; it calls the base behaviour first, then forwards errors to
     * errorHandler and URL decisions to urlLoadingClient.
     */
    private final WebViewClient webClient = new WebViewClient() {

        // After every finished page with a non-empty URL, the configured script runs and its
        // result is discarded.
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (TextUtils.isEmpty(url)) {
                return;
            }
            String js_code = pageScript;
            if (TextUtils.isEmpty(js_code)) return;
            view.evaluateJavascript(js_code, value -> ignoreResult(value));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (errorHandler != null) {
                errorHandler.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            if (errorHandler != null) {
                errorHandler.onReceivedHttpError(view, request, errorResponse);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        // urlLoadingClient is consulted only when the base client does not handle the URL.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url) || urlLoadingClient.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request) || urlLoadingClient.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (errorHandler != null) {
                errorHandler.onReceivedError(view, request, error);
            }
        }
    };

    /**
     * A failed parseIntent finishes before ads, the error client or the loading overlay are set
     * up. The proxy override is restored and reported once. The final performClick runs
     * onRetryClicked, which starts the connect flow, so errorHandler and loadingIndicator must
     * already exist.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stream_web);
        ButterKnife.bind(this);
        fitSys.setOnApplyWindowInsetsListener((view, insets) -> applyTopInset(view, insets));
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        if (!parseIntent()) {
            finish();
            return;
        }
        scheduleUpload();
        updateTitle(regionSiteTitle);
        initAds();
        errorHandler = new ErrorViewClient(errorRoot, errorText);
        adScene = AdController.getInstance().getSceneManager().getTimerScene().createScheduler(this, "page_id_web_act", handler);
        adScene.attachActivity(this);
        // The overlay views are looked up inside the window's content root.
        loadingIndicator = LoadingIndicator.create(loadingIndicator, findViewById(android.R.id.content), "Connecting");
        refresh.setEnabled(false);
        refresh.setOnClickListener(this::onRetryClicked);
        timer.setOnClickListener(this::showBrowsingDialog);
        trackEvent("sms_tiktok_show");
        // The default result is OK; restoreResult may later set it to 0.
        setResult(RESULT_OK);
        WebViewHelper.restoreProxy(this);
        try {
            ReportManager.getInstance().getTestBuilder().reportProxyOverrideOnce(WebViewHelper.getProxyOverride());
        } catch (Throwable t) {
            ReportManager.getInstance().getTestBuilder()
                    .reportSystemError(t.getClass().getSimpleName() + ":" + t.getMessage());
            AnalyticsLogger.getInstance().recordException2(t);
        }
        refresh.performClick();
    }

    /**
     * Resources, dialogs and handler tasks are released before super.onDestroy; the WebAgent and
     * the ad closer are torn down after it.
     */
    @Override
    protected void onDestroy() {
        AdController.getInstance().unregister();
        releaseResources();
        super.onDestroy();
        if (agentWeb != null) {
            agentWeb.onDestroy();
        }
        if (adFinishCloser != null) {
            adFinishCloser.close();
        }
        AdController.getInstance().onWebViewDestroyed();
    }

    /**
     * Keys the WebAgent consumes return true and skip the activity's default key handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (agentWeb != null && agentWeb.handleKeyEvent(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * WebView and media are paused before the activity's own pause; onResume resumes the WebView
     * first as well.
     */
    @Override
    protected void onPause() {
        if (agentWeb != null) {
            agentWeb.onPause();
            agentWeb.pauseMedia();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (agentWeb != null) {
            agentWeb.onResume();
        }
        super.onResume();
    }

    /**
     * QuickConnect sees every result first. For the file chooser, OK wraps the single picked Uri
     * in a one-element array, which holds null when no data came back. Cancel sends null to both
     * callbacks; other result codes leave them pending.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.i("requestCode===", (requestCode + " |  data ==== " + data));

        if (QuickConnect.INSTANCE.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        if (resultCode == RESULT_OK) {
            if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
                if (null == fileUploadCallback && null == fileUploadCallbacks) return;
                Uri result = data == null ? null : data.getData();
                if (fileUploadCallback != null) {
                    fileUploadCallback.onReceiveValue(result);
                    fileUploadCallback = null;
                }
                if (fileUploadCallbacks != null) {
                    fileUploadCallbacks.onReceiveValue(new Uri[]{result});
                    fileUploadCallbacks = null;
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            if (fileUploadCallback != null) {
                fileUploadCallback.onReceiveValue(null);
                fileUploadCallback = null;
            }
            if (fileUploadCallbacks != null) {
                fileUploadCallbacks.onReceiveValue(null);
                fileUploadCallbacks = null;
            }
        }
    }

    /**
     * Runs 10 seconds after the earn-more dialog is built and calls release on the ad controller.
     */
    private static void resumeAds() {
        AdController.getInstance().release();
    }

    /**
     * Sends a reward preload request each tap; the browsing dialog stays open because auto-dismiss
     * is off.
     */
    private void onBrowsingEarnClick(DialogInterface dialog, int which) {
        reportRewardClick("click_earn_more_browsing");
    }

    private static void dismissDialogAndReturn(DialogInterface dialog, int i) {
        dialog.dismiss();
    }

    /**
     * A new dialog is built on every timer click and replaces the field, so dismissDialogs can
     * only close the latest one.
     */
    private void showBrowsingDialog(View view) {
        browsingEarnDialog = new EarnMoreDialog(this)
                .setConfirmListener((dialog, i) -> onBrowsingEarnClick(dialog, i))
                .setCancelListener((dialog, i) -> dismissDialogAndReturn(dialog, i))
                .disableAutoDismiss();
        browsingEarnDialog.show();
    }

    /**
     * No-op receiver for the script result in onPageFinished.
     */
    private static void ignoreResult(String o) {

    }

}
