/*
 * Obtains the system VPN permission before a connection and turns the user's answer into events.
 * startService and prepareVpn ask VpnService.prepare for a consent intent. If none is needed,
 * startService starts the provider directly; otherwise an Activity launches the intent with one of
 * two request codes. The hosting Activity is expected to pass its result to onActivityResult. On
 * approval that calls VpnManager.agreeAndSetup; on refusal it posts EventBus events. Each stage
 * also reports an auth value through ReportManager's config listener.
 */
package com.melnovio.common.connect.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.Nullable;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ResourceUtils;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.R;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.report.ReportManager;

import d6.ClashProvider;

import org.greenrobot.eventbus.EventBus;

public class VpnPreparer {

    /**
     * The only request codes onActivityResult claims; any other code is returned as not handled.
     */
    public static final int REQUEST_CODE_CONNECT = 10;
    public static final int REQUEST_CODE_PREPARE = 8194;

    private static final String TAG = "Preparer";

    private final Context context;

    public VpnPreparer(Context context) {
        this.context = context;
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for any other request code, so the caller can keep dispatching the result.
        if (!(requestCode == REQUEST_CODE_CONNECT || requestCode == REQUEST_CODE_PREPARE)) {
            return false;
        }
        LogUtils.i("onActivityResult ==> SS_REQUEST_CODE_CONNECT resultCode = " + resultCode);
        // Reported auth values: 0 when the consent screen opens, 10 on approval and 20 on refusal.
        if (resultCode == Activity.RESULT_OK) {
            VpnManager.getInstance().agreeAndSetup();
            ReportManager.getInstance().getConfigListener().auth(0, 10);
        } else {
            ToastUtils.showAppMessage(ResourceUtils.getString(R.string.vpn_permission_denied));
            // The raw result code is kept both in the code field and in the message text.
            VpnMessages.VpnStatusEvent status = new VpnMessages.VpnStatusEvent(
                    true, resultCode, "cancel agreeVpnAgreement resultCode = " + resultCode, null);
            // For a prepareVpn request, handled is set first and a ConnectResult tagged "Auth" is
            // posted before the status event.
            if (requestCode == REQUEST_CODE_PREPARE) {
                status.handled.set(true);
                EventBus.getDefault().post(VpnMessages.ConnectResult.success("Auth", status.message));
            }
            EventBus.getDefault().post(status);
            ReportManager.getInstance().getConfigListener().auth(0, 20);
        }
        return true;
    }

    public static void openVpnSettings(Context context) {
        try {
            // The VPN settings screen is opened only on API 24 and above; older versions return
            // without doing anything.
            if ((Build.VERSION.SDK_INT < 24)) {
                return;
            }
            Intent settingIntent = new Intent(Settings.ACTION_VPN_SETTINGS);
            context.startActivity(settingIntent);
        } catch (Throwable e) {
            AnalyticsLogger.getInstance().recordException2(e);
        }
    }

    /**
     * Swallows its own failures, so a reporting error cannot reach the caller's catch block and be
     * shown as a missing VPN feature.
     */
    private static void notifyAuthStarted() {
        try {
            ReportManager.getInstance().getConfigListener().auth(0, 0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when permission is already granted (no intent), true when the consent screen
     * was launched, and false when launching it threw.
     */
    @Nullable
    public static Boolean prepareVpn(Activity activity) {
        Intent prepareIntent = VpnService.prepare(activity);
        if (prepareIntent == null) {
            return null;
        }
        LogUtils.i(TAG, "start request vpn services ....... ");
        try {
            activity.startActivityForResult(prepareIntent, REQUEST_CODE_PREPARE);
            notifyAuthStarted();
            return true;
        } catch (Throwable e) {
            ToastUtils.showAppResource(R.string.novpn);
            AnalyticsLogger.getInstance().recordException2(e);
            return false;
        }
    }

    /**
     * An Activity context is needed only when consent is still required; with permission already
     * granted, the provider starts from any context.
     */
    public void startService(ConnectAttempt request, ClashProvider vpnImpl) {
        if (context == null) {
            EventBus.getDefault().post(VpnMessages.ConnectResult.error(TAG, "startService but context is null", null, request));
            return;
        }
        Intent prepareIntent = VpnService.prepare(context);
        if (prepareIntent != null) {
            if (!(context instanceof Activity)) {
                LogUtils.e(TAG, "invalid context ....... ");
                EventBus.getDefault().post(VpnMessages.ConnectResult.error(TAG, "error lifecycle", null, request));
                return;
            }
            LogUtils.i(TAG, "start request vpn services ....... ");
            try {
                // StartEvent is posted before the consent screen opens. What happens next depends
                // on the result reaching onActivityResult with REQUEST_CODE_CONNECT.
                EventBus.getDefault().post(new VpnMessages.StartEvent());
                ((Activity) context).startActivityForResult(prepareIntent, REQUEST_CODE_CONNECT);
                notifyAuthStarted();
            } catch (Throwable e) {
                LogUtils.e(TAG, "start ShadowsocksVpnService exception = > " + e);
                ToastUtils.showAppResource(R.string.novpn);
                // A launch failure is reported with success false and code -9999.
                EventBus.getDefault().post(new VpnMessages.VpnStatusEvent(false, -9999, ResourceUtils.getString(R.string.novpn), e));
                AnalyticsLogger.getInstance().recordException2(e);
            }
        } else {
            vpnImpl.start();
        }
    }

}
