package com.melnovio.common.report;

/**
 * The API host chosen after a test, with its response time ("reverse_proxy_racing_log").
 */
public class SniffingBuilder extends BaseBuilder {

    public SniffingBuilder start() {
        start(ReportManager.REVERSE_PROXY_RACING_STORE);
        return this;
    }

    public SniffingBuilder setResult(String host, long elapsedMs) {
        andPutIfHasValue("host", host);
        andPut("elapsed", String.valueOf(elapsedMs));
        return this;
    }
}
