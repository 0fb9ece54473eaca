/*
 * Describes one server profile that Gson reads from JSON. Alternate keys let either naming of the
 * address and port fill the same field. The protocol type and local name are transient, so only
 * setProfileProto sets them. Each is* check compares that stored type with one TYPE_* constant.
 */
package com.melnovio.common.connect.entity;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.connect.model.ServerConfig;

import com.google.gson.annotations.SerializedName;

import model.ApiModel;

public class BoostInfo implements ApiModel {


    /**
     * No TYPE_* value is 0, so an instance whose type was never set matches no is* check.
     */
    public static final int TYPE_GTS = 3;
    public static final int TYPE_SS = 2;
    public static final int TYPE_SSW = 4;
    @Deprecated
    public static final  int TYPE_Smartun = 6;
    public static final  int TYPE_TROJAN = 5;
    public static final  int TYPE_VLESS = 7;
    public static final  int TYPE_ADAPTIVE = 8;
    /**
     * 服务器地址
     */
    @SerializedName(value = "server", alternate = "address")
    public String server;
    /**
     * 服务器端口
     */
    @SerializedName(value = "server_port", alternate = "port")
    public int port;
    /**
     * 连接超时时间
     */
    public int timeout;
    /**
     * Gson maps the JSON key mTU onto this field, and a plain mtu key is not read.
     */
    @SerializedName("mTU")
    public int mtu;
    public int encrypt;
    /**
     * 网络模式
     */
    public String net;
    /**
     * Accepts protocol or proto on input and is written back as protocol.
     */
    @SerializedName(alternate ="proto", value = "protocol")
    public String proto;
    public String token;
    @SerializedName("headerKey")
    public String header_key;
    public String line_id;
    public String gateway;
    public String url;
    public String host;
    public String username;
    public String password;
    public String method;
    public boolean enableMpx;

    public String gtsJson;
    public String smartunConfig;
    public int fastCost;
    public int fastCostZone;
    public int fastFloor;
    public int inPayloadVersion;
    public String inPayload;
    public String inExtension;
    public String inJson;
    /**
     * Boxed, so an absent key leaves null, which is distinct from an explicit false.
     */
    public Boolean udpOn;
    public boolean isGtsTcp;
    public ServerConfig vlessConf;
    public String trojanJson;
    /**
     * Gson skips transient fields in both directions, so these must be set in code after parsing.
     */
    transient public boolean isRequireCa;
    transient public boolean isAdaptiveMode;
    transient public String virtualRunType;
    /**
     *  取值为 TYPE_* 常量之一
     */
    private transient int boostType;
    private transient String localName;

    /**
     * Call after parsing so the is* checks and getLocalProtoName report something. For example,
     * setProfileProto(TYPE_VLESS, name) makes isVless true and every other is* check false.
     */
    public void setProfileProto(int boostType, String protoName) {
        this.boostType = boostType;
        this.localName = protoName;
    }

    public boolean isGts() {
        return this.boostType == TYPE_GTS;
    }

    public boolean isTrojan() {return this.boostType == TYPE_TROJAN;}
    public boolean isVless() {return this.boostType == TYPE_VLESS;}

    public boolean isAdaptive() {return this.boostType == TYPE_ADAPTIVE;}

    public boolean isSSW() {
        return this.boostType == TYPE_SSW;
    }

    public boolean isSS() {
        return this.boostType == TYPE_SS;
    }

    public String getHostOrServer() {
        // Prefers host and falls back to server when host is null or empty; getServerOrHost uses
        // the opposite order.
        return TextUtils.isEmpty(host) ? server : host;
    }

    public String getServerOrHost() {
        return TextUtils.isEmpty(server) ? host : server;
    }

    public String getLocalProtoName(){
        // Never returns null: an unset name gives an empty string.
        return this.localName == null ? "" : this.localName;
    }

    public String getVirtualProtoName(){
        // A non-empty virtualRunType takes precedence over the local protocol name.
        return TextUtils.isEmpty(this.virtualRunType) ? getLocalProtoName(): this.virtualRunType;
    }

    @NonNull
    @Override
    public String toString() {
        return "BoostInfo{" +
                "server='" + server + '\'' +
                ", port=" + port +
                ", timeout=" + timeout +
                ", encrypt=" + encrypt +
                ", mtu=" + mtu +
                ", net='" + net + '\'' +
                ", proto='" + proto + '\'' +
                ", token='" + token + '\'' +
                ", header_key='" + header_key + '\'' +
                ", line_id='" + line_id + '\'' +
                ", gateway='" + gateway + '\'' +
                ", url='" + url + '\'' +
                ", username='" + username + '\'' +
                ", password='" + password + '\'' +
                ", method='" + method + '\'' +
                ", host='" + host + '\'' +
                ", enableMpx=" + enableMpx +
                '}';
    }
}
