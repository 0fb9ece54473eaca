/*
 * Holds the outcome of a connection check: per-host reachability times, DNS answers with their
 * times, ping counts, and upload and download rates with their peaks.
 */
package com.melnovio.common.connect.entity;

import java.util.List;

import model.ApiModel;

public class CheckVpnResult implements ApiModel {
    public List<AliveItem> CheckaliveResult;
    public List<DnsItem> DnsResult;
    public List<PingItem> PingResult;
    public BandwidthResult BindWidthResult;

    public static class AliveItem {
        public int timeMs;
        public String host;
    }

    public static class DnsItem {
        public String host;
        public String ip;
        public int timeMs;
    }

    public static class PingItem {
        /**
         * Together these give the loss; for example, 10 sent and 8 received means 2 lost.
         */
        public int sent;
        public int received;
        public String address;
    }

    public static class BandwidthResult {
        public int upload;
        public int uploadPeak;
        public int download;
        public int downloadPeak;
    }
}
