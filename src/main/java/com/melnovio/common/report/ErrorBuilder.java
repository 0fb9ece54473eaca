/*
 * Builds an error report stored as android_error_log: start() clears old data and marks it
 * started, onPatch adds the common parameters, setError adds the message, and build() hands the
 * report to ReportManager.
 */
package com.melnovio.common.report;

import com.tordevio.core.log.LogUtils;

import java.util.Map;

public class ErrorBuilder extends ReportData {

    @Override
    protected void onPatch(Map<String, String> builder) {
        ReportManager.getInstance().addCommonParams(builder);
    }

    public ErrorBuilder start() {
        clearData();
        setStore("android_error_log");
        setStart(true);
        invokePatch();
        return this;
    }

    public ErrorBuilder setError(String message) {
        putData("error", message);
        return this;
    }

    public ReportSender build() {

        // An unstarted builder is cleared first; every path returns a sender from ReportManager.
        if (isDataEmpty() || !isStart()) {
            if (!isStart()) {
                clearData();
                LogUtils.w("Error Report is not started");
            }
            return ReportManager.getInstance().wrapTakeReport(this);
        }
        return ReportManager.getInstance().wrapTakeReport(this);
    }
}
