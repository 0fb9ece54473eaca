/*
 * Keeps one running record of liveness checks for the current VPN session and stores it as JSON in
 * preferences after each update, so it can be picked up later for upload. initLiveCheck starts a
 * record, and checkResult, killSwitchExit and disConnect update and save it. getLiveInfoToUpload
 * reads the saved JSON and clears it.
 */
package com.dralarex.shadowsocks.netlive;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.PrefsUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.ServerTimeUtils;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.VpnLiveInfo;

public class LiveCollect {

    private static final String VPN_LIVE_KEY = "vpn_live_key";
    /**
     * Null before initLiveCheck and after disConnect. While it is null, the updating methods log a
     * warning and do nothing.
     */
    private VpnLiveInfo mLiveInfo;
    private long mStartTime;

    // 线程安全的单例模式.
    private volatile static LiveCollect singleton = null;

    /**
     * Double-checked locking on the volatile field creates the instance only once across threads.
     */
    public static LiveCollect get() {
        if (singleton == null) {
            synchronized (LiveCollect.class) {
                if (singleton == null) {
                    singleton = new LiveCollect();
                }
            }
        }
        return singleton;
    }

    private LiveCollect() {
    }

    private void saveLiveInfo() {
        if (mLiveInfo == null) {
            LogUtils.w("checkResult but mLiveInfo is null ");
            return;
        }
        // Both values are in seconds. Example: a start at 1,000,000 ms and a current time of
        // 1,090,500 ms give a duration of 90, because integer division drops the 500 ms.
        mLiveInfo.logTime = ServerTimeUtils.getCurrentTime() / 1000L;
        mLiveInfo.duration = (ServerTimeUtils.getCurrentTime() - mStartTime) / 1000L;

        LogUtils.i("collect Result => " + mLiveInfo);
        PrefsUtils.putString(VPN_LIVE_KEY, JsonUtils.toJson(mLiveInfo));
    }

    public synchronized void checkResult(LiveResult result) {
        if (mLiveInfo == null) {
            LogUtils.w("checkResult but mLiveInfo is null ");
            return;
        }

        // checkTimes counts completed rounds and successTimes counts rounds where at least one
        // probe answered. lastTimeSuccess holds the latest outcome.
        mLiveInfo.checkTimes++;
        if (result.mIsSuccess) {
            mLiveInfo.successTimes++;
        }

        mLiveInfo.lastTimeSuccess = result.mIsSuccess;
        saveLiveInfo();
    }

    public synchronized void disConnect() {
        saveLiveInfo();
        mLiveInfo = null;
    }

    public VpnLiveInfo getLiveInfoToUpload() {
        String liveStr = PrefsUtils.getString(VPN_LIVE_KEY, "");
        VpnLiveInfo liveInfo = JsonUtils.fromJson(liveStr, VpnLiveInfo.class);
        // The stored string is cleared only when it parsed into a record, so each saved record is
        // handed out once.
        if (liveInfo != null) {
            PrefsUtils.putString(VPN_LIVE_KEY, "");
        }

        return liveInfo;
    }

    public void initLiveCheck(SsConfig mSsConfig) {
        mLiveInfo = new VpnLiveInfo();
        mLiveInfo.serverIp = mSsConfig.host;
        if (mSsConfig.isGts()) {
            // The mode label is chosen in this order: GTS, Trojan, WebSocket, then plain
            // shadowsocks. GTS also adds its protocol name.
            mLiveInfo.connectMode = "gts-" + mSsConfig.getGtsInfo().getProto();
        } else if (mSsConfig.isTrojan()) {
            mLiveInfo.connectMode = "trojan";
        } else if (mSsConfig.isWebSocket()) {
            mLiveInfo.connectMode = "ssw";
        } else {
            mLiveInfo.connectMode = "ss-all";
        }

        mStartTime = ServerTimeUtils.getCurrentTime();
    }

    public void killSwitchExit() {
        if (mLiveInfo == null) {
            LogUtils.w("checkResult but mLiveInfo is null ");
            return;
        }

        mLiveInfo.killSwitchExit = true;
        saveLiveInfo();
    }
}
