/*
 * Describes one network line as Gson maps it from JSON, plus the test results stored on it: loss,
 * round-trip time, availability and ping success. Equality and hashing use only id, so copies of a
 * line with different test data still match. compareTo and LineInfoComparator sort lines with
 * successful pings first, then by lower loss, then by lower round-trip time. Category checks match
 * against the categorys array, ignoring case.
 */
package com.melnovio.common.line.entity;

import android.os.Parcel;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.melnovio.common.line.available.UdpingResult;

import java.io.Serializable;

import model.ApiModel;

public class LineInfo implements Serializable, ApiModel, Comparable<LineInfo> {
    public static final String SSW = "ssw";
    public static final String MPX = "ssw-mpx";
    public static final String SS = "ss-all";
    public static final String TRONJAN = "trojan";
    public static final String VLESS = "vless";
    public static final String GTS = "gts-all";
    public static final String GTS_KCP = "gts-kcp";
    public static final String GTS_TCP = "gts-tcp";
    public static final String GTS_UDP = "gts-udp";
    private static final int BETTER = -1;
    private static final int BAD = 1;
    public boolean hasTestCache;
    public int id;
    /**
     * Gson fills this field from the JSON key "iPAddr".
     */
    @SerializedName("iPAddr")
    public String ipaddr;
    public String name;
    /**
     * Unmeasured lines keep 0 loss and 0 ms, so getResult ranks them equal to a perfect
     * measurement.
     */
    public float lost = 0f;
    public int avgRttMs = 0;
    /**
     * Stays -1 until a test sets it; isAvailable treats anything not above zero as unavailable.
     */
    public int available = -1;
    public long availableTestMs = 0;
    public boolean pingSuccess;
    public String location;
    public UdpingResult udpingResult;

    public String domain;
    public String https_host;

    public String category;
    public String[] categorys;
    public boolean isFree;
    public int load;
    public int http_port;
    public int https_port;
    public int udpingPort;
    public int detectPort;
    public String session;
    public int deadTimes;

    public String sswURL;
    /**
     * Gson reads either "protocol" or "proto" from JSON into this field.
     */
    @SerializedName(alternate = {"proto"}, value = "protocol")
    public String proto;
    public LineKeyInfo key;
    /**
     * Sets ipaddr and session to empty strings rather than null; other fields keep their declared
     * defaults.
     */
    public LineInfo(int id, String name) {
        this.id = id;
        this.name = name;
        this.ipaddr = "";
        this.session = "";
    }

    /**
     * 比较速度
     */
    private int getResult(LineInfo o) {
        // Lower loss wins outright. With equal loss, lower or equal RTT wins. Example: loss 0.1
        // beats 0.2 at any RTT; at equal loss, 80 ms beats 120 ms. Ties on both give 0.
        if (lost < o.lost || Math.abs(lost - o.lost) == 0 && avgRttMs < o.avgRttMs) {
            return BETTER;
        } else if (Math.abs(lost - o.lost) == 0 && avgRttMs == o.avgRttMs) {
            return 0;
        } else {
            return BAD;
        }
    }

    private boolean isNotEmpty(String[] arr) {
        return arr != null && arr.length > 0;
    }

    /**
     * Returns false when categorys is null or empty; otherwise looks for any element equal to
     * category, ignoring case, so "Game" matches "game".
     */
    private boolean isCheckCategory(String category) {
        if (isNotEmpty(categorys)) {
            for (String str : categorys) {
                if (category.equalsIgnoreCase(str))
                    return true;
            }

        }
        return false;
    }

    public boolean hasCategory(String category) {
        return isCheckCategory(category);
    }

    public boolean isNormalLine() {
        return  isCheckCategory("normal");
    }

    public boolean isGameLine() {
        return  isCheckCategory("game");
    }

    public boolean isMediaLine() {
        return isCheckCategory("streaming");
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // Only id is compared, so two lines with the same id are equal even if their names or test
        // results differ.
        if (!(object instanceof LineInfo)) {
            return false;
        }
        LineInfo lineInfo = (LineInfo) object;
        return id == lineInfo.id ;
    }

    /**
     * Prefers the ping result: a line with pingSuccess and 80 ms returns 80 whatever its
     * availability. Without a ping but with available == 1, it returns availableTestMs. Otherwise
     * it returns -1.
     */
    public long getAnyTestPassTime() {
        if (pingSuccess) {
            return avgRttMs;
        }

        if (available == 1) {
            return availableTestMs;
        }

        return -1;
    }

    public int getAvgRttMs() {
        return avgRttMs;
    }

    public String getHttps_host() {
        return https_host;
    }

    public int getHttps_port() {
        return https_port;
    }

    public int getId() {
        return id;
    }

    public String getIpaddr() {
        return ipaddr;
    }

    public int getLoad() {
        return load;
    }

    public String getLocation() {
        return location;
    }

    public float getLost() {
        return lost;
    }

    public String getName() {
        return name;
    }

    public UdpingResult getUdpingResult() {
        return udpingResult;
    }

    @Override
    public int hashCode() {
        // Hashes id alone, matching equals so that hash-based collections keep one entry per id.
        return java.util.Objects.hash(id);
    }

    public boolean isAvailable() {
        return available > 0;
    }

    public void setAvgRttMs(int avgRttMs) {
        this.avgRttMs = avgRttMs;
    }

    public void setHttps_host(String https_host) {
        this.https_host = https_host;
    }

    public void setHttps_port(int https_port) {
        this.https_port = https_port;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIpaddr(String ipaddr) {
        this.ipaddr = ipaddr;
    }

    public void setLoad(int load) {
        this.load = load;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLost(float lost) {
        this.lost = lost;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUdpingResult(UdpingResult udpingResult) {
        this.udpingResult = udpingResult;
    }

    /**
     * 是否支持ws链接
     */
    public boolean supportWs() {
        // TextUtils.isEmpty is true for null or a zero-length string, so only a non-empty domain
        // enables this.
        return !TextUtils.isEmpty(domain);
    }

    @Override
    public String toString() {
        // Calls supportWs, so the printed flag reflects the current domain.
        return "LineInfo{" +
                "id=" + id +
                ", hasTestCache=" + hasTestCache +
                ", isWs ='" + supportWs() + '\'' +
                ", ipaddr='" + ipaddr + '\'' +
                ", name='" + name + '\'' +
                ", lost=" + lost +
                ", avgRttMs=" + avgRttMs +
                ", available=" + available +
                ", pingSuccess=" + pingSuccess +
                ", udpingResult=" + udpingResult +
                '}';
    }

    /**
     * The order is ascending order of delay and packet loss rate.
     */
    @Override
    public int compareTo(LineInfo o) {
        // A null argument ranks after this line.
        if(o == null) {
            return -1;
        }
        // Lines whose ping succeeded come before those whose ping failed. When both lines are in
        // the same group, loss and RTT decide through getResult.
        if(pingSuccess && o.pingSuccess) {
            return getResult(o);
        }  else if(pingSuccess && !o.pingSuccess) {
            return -1;
        } else if(!pingSuccess && o.pingSuccess) {
            return 1;
        } else {
            return getResult(o);
        }
    }

    /**
     * Wraps compareTo so that nulls sort last, e.g. [null, A] becomes [A, null], and two nulls are
     * equal.
     */
    public static class LineInfoComparator implements java.util.Comparator<LineInfo> {
        @Override
        public int compare(LineInfo o1, LineInfo o2) {
            if(o1 == null && o2 == null) {
                return 0;
            } else if(o1 == null) {
                return  1;
            } else if(o2 == null ){
                return -1;
            }
            return o1.compareTo(o2);
        }
    }

    /**
     * Reads id, ipaddr, name, location, lost and avgRttMs in that fixed order; the Parcel must
     * have been written in the same order or values land in the wrong fields. Every other field
     * keeps its declared default.
     */
    public LineInfo(Parcel in) {
        id = in.readInt();
        ipaddr = in.readString();
        name = in.readString();
        location = in.readString();
        lost = in.readFloat();
        avgRttMs = in.readInt();
    }
}
