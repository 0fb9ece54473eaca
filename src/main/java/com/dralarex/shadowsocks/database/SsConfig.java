/*
 * Holds one connection's settings in public fields and moves them between processes as a
 * Parcelable. The Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them, so adding, removing or moving a field in one must be matched in the other. The proto
 * string picks the protocol through the is… checks, which ignore case. Booleans travel as ints, 1
 * for true and 0 for false.
 */
package com.dralarex.shadowsocks.database;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.gts.GtsInfo;

/**
 * One connection's settings, built by the client and sent to ShadowsocksVpnService through
 * IShadowsocksService.start. The GTS info is parsed from gstJson inside the service and does not
 * travel in the parcel.
 */
@Keep
public class SsConfig implements Parcelable {
    public String name;
    public String server;
    public String host;
    public int remotePort;
    /**
     * Default for configs built with the public constructor; an unparceled copy takes the sender's
     * value instead.
     */
    public int localPort = Constants.Default.LOCAL_PORT;
    public String password;
    public String method;
    public String proto;

    public String route = Constants.Route.ALL;
    public String route_path;
    public boolean udpdns;
    /**
     * Boxed, so it can be null; writeToParcel sends null as 0, and the receiving side reads it
     * back as false.
     */
    public Boolean dnsTunnelOnUdpMode = false;
    public boolean forceTcpDns;
    public boolean isRemoteDns = true;
    public boolean isIpv6;

    public boolean isSupportApp = true;
    public boolean proxyApps;
    public String individual = "";
    public boolean bypass;
    public String directApps;
    public boolean isBypassSelf = true;

    public boolean isKillSwitch;
    public boolean killSwitchStopVpn;
    public boolean isEnableLog;

    public boolean isUseGo;
    public boolean isEnableMpx;
    public int sswTimeout;
    public String url;
    public String username;

    public String trojanJson;
    public String gstJson;

    /**
     * Transient and not parceled: the receiving side's field initializer gives it a fresh GtsInfo,
     * whatever the sender held.
     */
    private transient GtsInfo gtsInfo = new GtsInfo();

    /**
     * host starts equal to server; every field not set here keeps its declared default, and proto
     * stays null, which isSsProto counts as plain shadowsocks.
     */
    public SsConfig(String name, String server, String password, String method, int port) {
        this.name = name;
        this.server = server;
        this.host = server;
        this.password = password;
        this.method = method;
        this.remotePort = port;
    }

    /**
     * Field initializers run before this body, and every parceled field is then overwritten, so
     * the declared defaults only shape configs built with the public constructor.
     */
    protected SsConfig(Parcel in) {
        name = in.readString();
        server = in.readString();
        host = in.readString();
        remotePort = in.readInt();
        localPort = in.readInt();
        password = in.readString();
        method = in.readString();
        proto = in.readString();
        route = in.readString();
        route_path = in.readString();
        udpdns = in.readInt() != 0;
        // Read as a primitive and autoboxed, so after unparceling this field is never null.
        dnsTunnelOnUdpMode = in.readInt() != 0;
        forceTcpDns = in.readInt() != 0;
        isRemoteDns = in.readInt() != 0;
        isIpv6 = in.readInt() != 0;
        isSupportApp = in.readInt() != 0;
        proxyApps = in.readInt() != 0;
        individual = in.readString();
        bypass = in.readInt() != 0;
        directApps = in.readString();
        isBypassSelf = in.readInt() != 0;
        isKillSwitch = in.readInt() != 0;
        killSwitchStopVpn = in.readInt() != 0;
        isEnableLog = in.readInt() != 0;
        isUseGo = in.readInt() != 0;
        isEnableMpx = in.readInt() != 0;
        sswTimeout = in.readInt();
        url = in.readString();
        username = in.readString();
        trojanJson = in.readString();
        gstJson = in.readString();
    }

    /**
     * Used by IShadowsocksService.Stub to rebuild the config received with a start call.
     */
    public static final Creator<SsConfig> CREATOR = new Creator<SsConfig>() {
        @Override
        public SsConfig createFromParcel(Parcel in) {
            return new SsConfig(in);
        }

        @Override
        public SsConfig[] newArray(int size) {
            return new SsConfig[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(server);
        dest.writeString(host);
        dest.writeInt(remotePort);
        dest.writeInt(localPort);
        dest.writeString(password);
        dest.writeString(method);
        dest.writeString(proto);
        dest.writeString(route);
        dest.writeString(route_path);
        dest.writeInt(udpdns ? 1 : 0);
        // Boolean.TRUE.equals makes a null value count as false instead of throwing on unboxing.
        dest.writeInt(Boolean.TRUE.equals(dnsTunnelOnUdpMode) ? 1 : 0);
        dest.writeInt(forceTcpDns ? 1 : 0);
        dest.writeInt(isRemoteDns ? 1 : 0);
        dest.writeInt(isIpv6 ? 1 : 0);
        dest.writeInt(isSupportApp ? 1 : 0);
        dest.writeInt(proxyApps ? 1 : 0);
        dest.writeString(individual);
        dest.writeInt(bypass ? 1 : 0);
        dest.writeString(directApps);
        dest.writeInt(isBypassSelf ? 1 : 0);
        dest.writeInt(isKillSwitch ? 1 : 0);
        dest.writeInt(killSwitchStopVpn ? 1 : 0);
        dest.writeInt(isEnableLog ? 1 : 0);
        dest.writeInt(isUseGo ? 1 : 0);
        dest.writeInt(isEnableMpx ? 1 : 0);
        dest.writeInt(sswTimeout);
        dest.writeString(url);
        dest.writeString(username);
        dest.writeString(trojanJson);
        dest.writeString(gstJson);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isGts() {
        // equalsIgnoreCase with a null proto returns false, so a config with no proto is not GTS.
        return Constants.Proto.GTS.equalsIgnoreCase(proto);
    }

    public boolean isTrojan() {
        return Constants.Proto.TROJAN.equalsIgnoreCase(proto);
    }

    public boolean isWebSocket() {
        return Constants.Proto.SSW.equalsIgnoreCase(proto);
    }

    /**
     * Plain shadowsocks, the only proto run through the local ss-local processes.
     */
    public boolean isSsProto() {
        // Both a null and an empty proto count as shadowsocks, so for example a config built with
        // the public constructor passes this check.
        return TextUtils.isEmpty(proto) || Constants.Proto.SS.equalsIgnoreCase(proto);
    }

    public boolean isUdpdns() {
        return udpdns;
    }

    public boolean isIpv6() {
        return isIpv6;
    }

    public boolean isEnableLog() {
        return isEnableLog;
    }

    public boolean isUseGo() {
        return isUseGo;
    }

    public int getLocalPort() {
        return localPort;
    }

    /**
     * The resolver the DNS tunnel forwards to, which is also the one probed through the SOCKS port.
     */
    public String getDnsIp() {
        // Fixed, whatever this config holds.
        return Constants.Default.GOOGLE_DNS;
    }

    public int getDnsPort() {
        return Constants.Default.GOOGLE_DNS_PORT;
    }

    public GtsInfo getGtsInfo() {
        return gtsInfo;
    }

    /**
     * Replaces the parsed info on this object only; it is not parceled, so another process keeps
     * its own copy.
     */
    public void setGtsInfo(GtsInfo gtsInfo) {
        this.gtsInfo = gtsInfo;
    }

    @Override
    public String toString() {
        // The password is left out, since the config is logged.
        return "SsConfig{" +
                "name='" + name + '\'' +
                ", host='" + host + '\'' +
                ", remotePort=" + remotePort +
                ", localPort=" + localPort +
                ", method='" + method + '\'' +
                ", proto='" + proto + '\'' +
                ", route='" + route + '\'' +
                ", route_path='" + route_path + '\'' +
                ", udpdns=" + udpdns +
                ", dnsTunnelOnUdpMode=" + dnsTunnelOnUdpMode +
                ", forceTcpDns=" + forceTcpDns +
                ", isSupportApp=" + isSupportApp +
                ", directApps='" + directApps + '\'' +
                ", isBypassSelf=" + isBypassSelf +
                ", isKillSwitch=" + isKillSwitch +
                ", isEnableLog=" + isEnableLog +
                ", isUseGo=" + isUseGo +
                '}';
    }
}
