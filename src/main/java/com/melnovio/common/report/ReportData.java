package com.melnovio.common.report;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields of one report and its log store. A builder starts it (setStart, invokePatch for the
 * common fields), fills it with putData, and hands a copy to the sender (takeForReport).
 */
public class ReportData {

    private final Map<String, String> map = new LinkedHashMap<>();
    private volatile String store;
    private volatile boolean isStart;

    /**
     * Hook for the common fields of a report; called by invokePatch with the report's map.
     */
    protected void onPatch(Map<String, String> params) {
    }

    protected synchronized void invokePatch() {
        onPatch(map);
    }

    /** Null keys and values are not stored. */
    public synchronized void putData(String key, String value) {
        if (key != null && value != null) {
            map.put(key, value);
        }
    }

    protected synchronized void putDataUnsafe(String key, String value) {
        map.put(key, value);
    }

    public synchronized void putDataAll(Map<String, String> data) {
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                putData(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized void putDataAll(Bundle data) {
        if (data != null) {
            for (String key : data.keySet()) {
                Object value = data.get(key);
                if (value != null) {
                    putData(key, String.valueOf(value));
                }
            }
        }
    }

    public synchronized String getDataByKey(String key) {
        return map.get(key);
    }

    public synchronized String removeDataByKey(String key) {
        return map.remove(key);
    }

    public synchronized boolean hasDataKey(String key) {
        return map.containsKey(key);
    }

    public synchronized void clearData() {
        map.clear();
    }

    public synchronized boolean isDataEmpty() {
        return map.isEmpty();
    }

    public boolean isDataNotEmpty() {
        return !isDataEmpty();
    }

    /** The live map of this report (not a copy). */
    public Map<String, String> getMap() {
        return map;
    }

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public boolean isStart() {
        return isStart;
    }

    public void setStart(boolean start) {
        isStart = start;
    }

    /**
     * Copies the fields and store into a new report for sending and ends this one (it is sent once;
     * start it again for the next). Null when there is nothing to send.
     */
    synchronized ReportData takeForReport() {
        if (map.isEmpty()) {
            return null;
        }
        ReportData copy = new ReportData();
        copy.map.putAll(map);
        copy.store = store;
        copy.isStart = isStart;
        isStart = false;
        return copy;
    }

    /**
     * Called once the sender has built its log from this report; a pooled builder goes back to
     * its pool here.
     */
    public void onRequestRecycleForReuse() {
    }
}
