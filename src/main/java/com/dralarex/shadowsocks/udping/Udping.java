/*
 * Runs a UDP ping through a newly created backend and copies its result into the nested result
 * type. Unsupported backends and exceptions become an error string instead of being thrown. Each
 * call builds its own UdpPingPlugin, so no state is shared between calls.
 */
package com.dralarex.shadowsocks.udping;

import com.tordevio.core.log.LogUtils;
import com.dralarex.shadowsocks.plugin.UdpPingPlugin;
import com.dralarex.shadowsocks.support.IUdpPlugin;
import com.dralarex.shadowsocks.support.UdpPingResult;

public class Udping {
    private static IUdpPlugin createImplement() {
        return new UdpPingPlugin();
    }

    public static boolean isSupported() {
        return createImplement().isSupported();
    }

    // error is "unsupported" when the plugin is not supported, or the exception text on failure
    public static UdpResult startUdpPing(String host, int port, int timeout, int count) {
        UdpResult result;
        try {
            // Created per call, so isSupported is checked on the same instance that runs the ping.
            IUdpPlugin plugin = createImplement();
            if (plugin.isSupported()) {
                UdpPingResult res = plugin.startUdpPing(host, port, timeout, count);
                LogUtils.i("startUdpPing result => " + res.toString());
                // Passing null and then copying res.error means callers get the backend's own
                // error text on this path, which may be null.
                result = new UdpResult(null);
                result.avg = res.avg;
                result.error = res.error;
                result.recvPacketCount = res.recvPacketCount;
                result.sendPacketCount = res.sendPacketCount;
                result.lost = res.lost;
            } else {
                result = new UdpResult("unsupported");
            }
        } catch (Exception e) {
            // Any exception lands here, including a null res from the backend failing at
            // res.toString(); the counters stay zero.
            result = new UdpResult(e.toString());
            LogUtils.w("startUdpPing error => " + e);
        }
        return result;
    }


    /**
     * udp ping 结果
     */
    public static class UdpResult {
        //平均值
        public long avg;
        //错误
        public String error;
        //接收到的包数
        public long recvPacketCount;
        //发送包数
        public long sendPacketCount;
        //丢包
        public long lost;

        public UdpResult(String error) {
            this.error = error;
        }

        @Override
        public String toString() {
            return "UdpResult{" +
                    "avg=" + avg +
                    ", error='" + error + '\'' +
                    ", recvPacketCount=" + recvPacketCount +
                    ", sendPacketCount=" + sendPacketCount +
                    ", lost=" + lost +
                    '}';
        }
    }

}
