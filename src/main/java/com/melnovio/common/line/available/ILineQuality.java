/*
 * Read-only view of line test outcomes: total time and line count, sets of line ids in available,
 * excluded, canceled and release groups, and per-line ping times, where the realtime ping and the
 * last premium set may be null.
 */
package com.melnovio.common.line.available;

import androidx.annotation.Nullable;

import java.util.Set;

public interface ILineQuality {
    long getTotalTime();

    int getTotalLine();

    Set<Integer> getAllHttpExcludeLine();

    Set<Integer> getReleaseAvailable();

    Set<Integer> getReleaseExclude();

    //这些是目前正在使用的白名单
    Set<Integer> getAllAvailableLine();

    //这些是目前正在使用的黑名单
    Set<Integer> getAllExcludeLine();

    Set<Integer> getAllCanceledLine();

    @Nullable
    Set<Integer> getLastTestAllPremiumIds();

    //获取线路的ping结果
    Long getPingTime(int id);

    //获取实时ping的结果
    @Nullable
    Long getRealtimePingTime(int id);
}
