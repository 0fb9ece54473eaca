package com.melnovio.common.report;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import java.util.List;

/**
 * The local queue of logs that wait for upload.
 */
public interface LogStorage {

    void saveLogs(String store, @NonNull List<LogsBean> logs);

    @Nullable
    List<LogsBean> queryLogs(String logStore, int limit);

    void appendLogs(String store, @NonNull List<LogsBean> logDatas);

    void replaceLogs(String store, @NonNull List<LogsBean> logDatas);

    void removeLogs(String store, @NonNull List<LogsBean> logDatas);

    void updateLogs(String store, @NonNull List<LogsBean> logDatas);

    @Nullable
    Pair<String, List<LogsBean>> queryLogPage(int limit);
}
