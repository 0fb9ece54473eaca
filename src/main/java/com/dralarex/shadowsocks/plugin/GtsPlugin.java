/*
 * Starts a native tunnel core on a background thread and stops it by killing the app process.
 * startCore spawns a thread that turns the config's GTS info into JSON and passes it to the
 * bridge, together with the service's file descriptor and a callback object. The native side then
 * calls back to ask whether it may reconnect and to report new descriptors, which go to the
 * service's protect.
 */
package com.dralarex.shadowsocks.plugin;

import android.os.Process;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.NetworkUtils;
import com.github.kr328.clash.core.bridge.Bridge;
import com.github.kr328.clash.core.bridge.IGtsPacketFlow;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.gts.GtsInfo;
import com.dralarex.shadowsocks.support.IShadowPlugin;
import com.dralarex.shadowsocks.support.IVpnService;

public class GtsPlugin implements IShadowPlugin {

    private int gtsRetryTimes;
    /**
     * volatile because startGts and setGtsRunning write it and the callback reads it on other
     * threads; its value only reaches the log.
     */
    private volatile boolean isGtsRunning;

    private void startGts(final IVpnService service, final String str, final String proto){
        LogUtils.i("startGts proto => " + proto);
        gtsRetryTimes = 0;
        isGtsRunning = true;

        try {
            Bridge.INSTANCE.patchStartGtsWithFd(str, service.requireFd(), "", new IGtsPacketFlow() {

                @Override
                public boolean canReconnect() {

                    boolean ipconn = NetworkUtils.isNetworkConnectedExcludingVpn(service.getContext());
                    if("tcp".equalsIgnoreCase(proto) && ipconn){
                        gtsRetryTimes++;
                        LogUtils.i("reset fd.....");
                    }

                    LogUtils.i("canReconn == > iconnect = " + ipconn + " | isGtsRunning  = " + isGtsRunning);
                    // Reconnect is allowed whenever a network other than the VPN is up, for any
                    // proto; neither the retry count nor isGtsRunning changes the answer.
                    return ipconn ;
                }

                @Override
                public void updateFD(int fd) {
                    // protect is called while building the log line, so removing the log would
                    // also drop that call.
                    LogUtils.i("updateFD ==> fd " + fd  + " isProtect = " + service.protect(fd));
                }

                @Override
                public void outputPacket(byte[] bArr) {
                }
            });
        }catch (Exception e){
            service.stopRunner(true);
            LogUtils.w("gts Start error ==> " + e);

        }
        
    }
    
    private void startGtsBlocking(final IVpnService service, final SsConfig config) {
        GtsInfo gtsInfo = config.getGtsInfo();
        String jsonGtsInfo = JsonUtils.toJson(gtsInfo);
        LogUtils.i("jsonGtsInfo => " + jsonGtsInfo);

        startGts(service, jsonGtsInfo, gtsInfo.getProto());
    }

    @Override
    public boolean isSupported() {
        return true;
    }


    public void setGtsRunning(boolean isGtsRunning) {
        this.isGtsRunning = isGtsRunning;
    }

    @Override
    public void startCore(final IVpnService service, final SsConfig config) {
        new Thread(() -> startGtsBlocking(service, config),
                "\u200bcom.dralarex.shadowsocks.plugin.GtsPlugin")
                .start();
    }

    @Override
    public void stop(SsConfig config) {
        new Thread(() -> {
            // gts close
            LogUtils.i("gtsClose");
            Bridge.INSTANCE.patchStopGts();

            LogUtils.i("gtsClose finish");


        }, "\u200bcom.dralarex.shadowsocks.plugin.GtsPlugin").start();

        // force kill process

        LogUtils.i("killProcess");
        // The close thread races this kill, so patchStopGts may not finish before the process
        // ends.
        Process.killProcess(Process.myPid());

    }

}
