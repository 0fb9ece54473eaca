package com.dralarex.shadowsocks.gts;

import androidx.annotation.Keep;

/**
 * GTS node config as sent by the server and handed on to the GTS core as JSON. A config without
 * GTS holds an empty one, whose MTU of 0 means "use the default".
 */
@Keep
public class GtsInfo {
    private String proto;
    private String addr;
    private String net;
    private String mtu;
    private KcpInfo kcp;

    @Keep
    public static class KcpInfo {
        private String addr;

        public String getAddr() {
            return addr;
        }

        public void setAddr(String addr) {
            this.addr = addr;
        }
    }

    public String getProto() {
        return proto;
    }

    public void setProto(String proto) {
        this.proto = proto;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getNet() {
        return net;
    }

    public KcpInfo getKcp() {
        return kcp;
    }

    /**
     * 0 when unset or not a number.
     */
    public int getMtuInt() {
        try {
            return mtu == null ? 0 : Integer.parseInt(mtu.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
