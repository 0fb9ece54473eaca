/*
 * Builds the one-off diagnostic reports of the test-log store, one public method per event. Each
 * method opens a fresh report through begin, adds that event's own fields and sends it with
 * report() in a single chain. The methods are synchronized on this builder, so the start, field
 * and send steps of two reports made at the same time do not mix. Flags are written as "1" or "0",
 * and numbers as their decimal text.
 */
package com.melnovio.common.report;

import android.os.Bundle;

import com.melnovio.common.utils.AppExitInfoUtils;

/**
 * One-off diagnostic reports of the "test-log" store; each call is one report named by "event".
 */
public class TestBuilder extends BaseBuilder {

    /**
     * Every report goes through here, so the store and the "event" name are set before any field
     * is added.
     */
    private BaseBuilder begin(String event) {
        return start(ReportManager.TEST_LOG_STORE).andPut("event", event);
    }

    public synchronized void reportWebViewError(int code, CharSequence desc, String failingUrl) {
        // The code is always written. desc is null-checked before toString, and a null desc or url
        // goes through andPutIfHasValue like the other optional fields.
        begin("webview_error")
                .andPut("code", String.valueOf(code))
                .andPutIfHasValue("desc", desc == null ? null : desc.toString())
                .andPutIfHasValue("url", failingUrl)
                .report();
    }

    public synchronized void reportProxyOverrideOnce(boolean proxyOverride) {
        begin("proxy_override").andPut("supported", proxyOverride ? "1" : "0").report();
    }

    public synchronized void reportSystemError(String message) {
        begin("system_error").andPutIfHasValue("error", message).report();
    }

    public synchronized void reportTrojanDohFailed(Throwable error) {
        begin("trojan_doh_failed").andPutIfHasValue("error", error == null ? null : error.toString()).report();
    }

    public synchronized void reportSetupDnsMode(boolean dohPass) {
        begin("setup_dns_mode").andPut("dohPass", dohPass ? "1" : "0").report();
    }

    public synchronized void reportDnsSwitchFly() {
        begin("dns_switch_fly").report();
    }

    public synchronized void reportDnsBenchmark(Bundle bundle) {
        // All entries of the caller's bundle are copied in by andPutAll, next to the event name.
        begin("dns_benchmark").andPutAll(bundle).report();
    }

    public synchronized void reportFrequency(String frequency) {
        begin("frequency").andPutIfHasValue("frequency", frequency).report();
    }

    public synchronized void reportMainStartup(AppExitInfoUtils.ExitInfo exitInfo) {
        // exitInfo is read directly, so it must not be null. The numeric reason and timestamp are
        // always written as strings, and the two text fields go through andPutIfHasValue.
        begin("main_startup")
                .andPut("exitReason", String.valueOf(exitInfo.reason))
                .andPutIfHasValue("exitReasonName", exitInfo.reasonName)
                .andPutIfHasValue("exitDescription", exitInfo.description)
                .andPut("exitTime", String.valueOf(exitInfo.timestamp))
                .report();
    }
}
