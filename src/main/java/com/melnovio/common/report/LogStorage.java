package com.melnovio.common.report;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import java.util.List;

/**
 * The local queue of logs that wait for upload.
 */
public interface LogStorage {

    /** Drops the logs (by their row ids) once they were sent. */
    void dropSentLogs(String store, @NonNull List<LogsBean> logs);

    /** Hands out up to limit pending logs of the store; null when there are none. */
    @Nullable
    List<LogsBean> queryLogs(String logStore, int limit);

    /** Queues the logs; each gets its row id. */
    void appendLogs(String store, @NonNull List<LogsBean> logDatas);

    /** Puts handed-out logs back as pending after a failed upload. */
    void replaceLogs(String store, @NonNull List<LogsBean> logDatas);

    /** Queues logs whose upload failed. */
    void queueFailedLogs(String store, @NonNull List<LogsBean> logDatas);

    /** Drops handed-out logs once they were sent. */
    void updateLogs(String store, @NonNull List<LogsBean> logDatas);

    /** Hands out up to limit pending logs of the store with the oldest pending log. */
    @Nullable
    Pair<String, List<LogsBean>> queryLogPage(int limit);
}
