/*
 * Builds the bandwidth report of one session. setTraffic calls start, so it must come first; the
 * other setters only add fields to the report it opened. Nothing here calls report(), so the
 * caller sends the finished report. The setters return this, so the calls can be chained.
 */
package com.melnovio.common.report;

import com.dralarex.shadowsocks.database.TrafficUploadInfo;

/**
 * Bandwidth of a session ("client_bandwidth"): setTraffic starts the report with the traffic
 * figures, the other setters add to it.
 */
public class TrafficBuilder extends BaseBuilder {

    /**
     * Only this setter is synchronized, because it restarts the report. Each figure from info goes
     * through andPutIfHasValue.
     */
    public synchronized TrafficBuilder setTraffic(TrafficUploadInfo info) {
        start(ReportManager.BANDWIDTH_STORE);
        andPutIfHasValue("serverIP", info.getServerIP());
        andPutIfHasValue("topUpload", info.getTopUpload());
        andPutIfHasValue("medianUpload", info.getMedianUpload());
        andPutIfHasValue("topDownload", info.getTopDownload());
        andPutIfHasValue("medianDownload", info.getMedianDownload());
        andPutIfHasValue("uploadTotal", info.getUploadTotal());
        andPutIfHasValue("downloadTotal", info.getDownloadTotal());
        andPutIfHasValue("logTime", info.getLogTime());
        andPutIfHasValue("duration", info.getDuration());
        andPutIfHasValue("connectMode", info.getConnectMode());
        return this;
    }

    public TrafficBuilder setTimeSlice(long upload, long duration, long download, long count) {
        // Packs four numbers into one field in this order. For example, upload 10, duration 60,
        // download 20 and count 3 give "10,60,20,3".
        andPut("timeSlice", upload + "," + duration + "," + download + "," + count);
        return this;
    }

    public TrafficBuilder setIfSession(String ifSession) {
        andPutIfHasValue("ifSession", ifSession);
        return this;
    }

    public TrafficBuilder setDelayAndFlip(int port, String protocol, String password, String method,
                                          String plugin, String region, long pingInterval) {
        // port and pingInterval are always written as numbers. The string fields that follow go
        // through andPutIfHasValue.
        andPut("port", String.valueOf(port));
        andPutIfHasValue("protocol", protocol);
        andPutIfHasValue("password", password);
        andPutIfHasValue("method", method);
        andPutIfHasValue("plugin", plugin);
        andPutIfHasValue("region", region);
        andPut("pingInterval", String.valueOf(pingInterval));
        return this;
    }
}
