package com.melnovio.common.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns the key-value map of a report into the log that is queued and uploaded.
 */
public class ReportContent {

    private final Map<String, String> map;

    public ReportContent(Map<String, String> map) {
        this.map = map;
    }

    public LogsBean getLog() {
        List<LogsBean.KvBean> kvs = new ArrayList<>();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    kvs.add(new LogsBean.KvBean(entry.getKey(), entry.getValue()));
                }
            }
        }
        LogsBean log = new LogsBean();
        log.setKvX(kvs);
        return log;
    }
}
