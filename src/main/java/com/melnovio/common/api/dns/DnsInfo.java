/*
 * Holds a Gson-serializable cache of DNS results keyed by host name, each DnsRecord carrying
 * resolved addresses and a timestamp. Callers store with putAddress, read with getAddress and
 * check reuse with DnsRecord.isExpired. After deserializing, checkMap must run before puts so the
 * map is a non-null ConcurrentHashMap.
 */
package com.melnovio.common.api.dns;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.tordevio.core.util.ServerTimeUtils;
import com.google.gson.annotations.SerializedName;

import java.util.concurrent.ConcurrentHashMap;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import model.ApiModel;

public class DnsInfo implements ApiModel {
    public static final String KEY_DNS_INFO = "SHARE_KEY_DNS_INFO";

    @SerializedName("dohDnsMap")
    private Map<String, DnsRecord> dohDnsMap = new ConcurrentHashMap<>();

    public void checkMap() {
        // Deserialized JSON can leave the field null or another Map type; null would make
        // putAddress throw.
        if (dohDnsMap == null) {
            dohDnsMap = new ConcurrentHashMap<>();
        } else if (!(dohDnsMap instanceof ConcurrentHashMap)) {
            dohDnsMap = new ConcurrentHashMap<>(dohDnsMap);
        }
    }

    public DnsRecord getAddress(String hostName) {
        return dohDnsMap.get(hostName);
    }

    public Map<String, DnsRecord> getDnsMap() {
        return dohDnsMap;
    }

    /**
     * ConcurrentHashMap rejects nulls, so a null hostName or address throws NullPointerException.
     */
    public void putAddress(String hostName, DnsRecord address) {
        dohDnsMap.put(hostName, address);
    }
    public static class DnsRecord {
        /**
         * Gson skips transient fields, but the no-arg constructor runs this initializer, so a
         * restored record starts its local window at load time.
         */
        private transient long createdElapsedMs = SystemClock.elapsedRealtime();
        @SerializedName("updateTime")
        public long updateTime;
        @SerializedName("dnsAddress")
        public List<InetAddress> addresses;
        @SerializedName("hostName")
        public String hostName;
        public DnsRecord(String hostName, List<InetAddress> dnsAddress) {
            this.addresses = dnsAddress;
            this.hostName = hostName;
            this.updateTime = ServerTimeUtils.getCurrentTime();

        }

        public DnsRecord() {

        }

        /**
         * Strict comparisons: 1,800,001 ms past updateTime expires; exactly 1,800,000 does not.
         */
        public boolean isExpired() {
            boolean timeExpired = ServerTimeUtils.getCurrentTime() - updateTime > 1800000; //30分钟，单位毫秒
            if (timeExpired) {
                return true;
            }
            // 本地时钟自创建起超过30分钟也视为过期
            return SystemClock.elapsedRealtime() - createdElapsedMs > 1800000;
        }

        @Override
        @NonNull
        public String toString() {
            return "DnsInfo{" +
                    "updateTime=" + updateTime +
                    ", dnsAddress=" + addresses +
                    ", hostName='" + hostName + '\'' +
                    '}';
        }
    }
}
