/*
 * Runs a UDP ping through the native bridge and turns its JSON reply into a UdpPingResult with
 * average RTT, error text, packet counts and a loss percentage.
 */
package com.dralarex.shadowsocks.plugin;

import com.github.kr328.clash.core.bridge.Bridge;
import com.dralarex.shadowsocks.support.IUdpPlugin;
import com.dralarex.shadowsocks.support.UdpPingResult;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

public class UdpPingPlugin implements IUdpPlugin {

    private UdpPingResult parse(String json) {
        UdpPingResult result = new UdpPingResult(null);
        JSONObject data;
        try {
            data = new JSONObject(json);
        } catch (JSONException e) {
            result.error = e.getMessage();
            return result;
        }
        result.avg = data.optInt("avgRTT");
        result.error = data.optString("err");
        result.recvPacketCount = data.optInt("recvCount");
        result.sendPacketCount = data.optInt("sendCount");
        // Loss is the unreceived share of sent packets: sent 10 and received 7 gives 3/10 = 0.30,
        // times 100 = 30.
        result.lost = getPercent(result.sendPacketCount - result.recvPacketCount, result.sendPacketCount);
        return result;
    }

    private long getPercent(long delta, long total) {
        // No packets sent counts as zero loss instead of dividing by zero.
        if (total == 0) {
            return 0L;
        }
        return BigDecimal.valueOf(delta).divide(BigDecimal.valueOf(total), 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L)).longValue();
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public UdpPingResult startUdpPing(String host, int port, int timeoutMs, int count) throws Exception {
        // count and timeoutMs go to the bridge in the reverse of this method's parameter order.
        String json = Bridge.INSTANCE.nativeUdpPing(host, port, count, timeoutMs);
        return parse(json);
    }

}
