package com.melnovio.common.report;

import java.util.List;

/**
 * One log of a store as it is queued and uploaded: its key-value pairs in order.
 */
public class LogsBean {

    private String store;
    private List<KvBean> kvX;

    /** Row id in the local queue; set when the log is written or read back. */
    public transient long localDbId;
    public transient boolean isReporting;

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public List<KvBean> getKvX() {
        return kvX;
    }

    public void setKvX(List<KvBean> kvX) {
        this.kvX = kvX;
    }

    public static class KvBean {
        private String key;
        private String value;

        public KvBean(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
