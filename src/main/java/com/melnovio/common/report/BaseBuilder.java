/*
 * Generic report builder. start(store) clears old data, names the store and marks the builder
 * started, the andPut helpers add fields, and report() builds and sends in one call. onPatch runs
 * initCommon and then initSystem, which is an empty hook that subclasses may fill.
 */
package com.melnovio.common.report;

import android.os.Bundle;
import android.text.TextUtils;

import com.tordevio.core.log.LogUtils;

import java.util.Map;

public class BaseBuilder extends ReportData {

    protected BaseBuilder andPut(String key, String value) {
        super.putData(key, value);
        return this;
    }

    protected BaseBuilder andPutAll(Bundle data) {
        putDataAll(data);
        return this;
    }

    /**
     * Null or empty values are skipped, so no key is added for them.
     */
    protected BaseBuilder andPutIfHasValue(String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            super.putData(key, value);
        }
        return this;
    }

    public ReportSender build() {
        // An unstarted builder is cleared and logged with its runtime class name. Both paths
        // return a wrapped sender.
        if (isDataEmpty() || !isStart()) {
            if (!isStart()) {
                clearData();
                LogUtils.w(getClass().getSimpleName() + " Report is not started");
            }
            return ReportManager.getInstance().wrapTakeReport(this);
        }
        return ReportManager.getInstance().wrapTakeReport(this);
    }

    protected void initCommon(Map<String, String> params) {
        ReportManager.getInstance().addCommonParams(params);
    }

    protected void initSystem(Map<String, String> params) {

    }

    @Override
    protected void onPatch(Map<String, String> params) {
        initCommon(params);
        initSystem(params);
    }

    public void report() {
        build().send();
    }

    public synchronized BaseBuilder start(String store) {
        clearData();
        setStore(store);
        setStart(true);
        invokePatch();
        return this;
    }
}
