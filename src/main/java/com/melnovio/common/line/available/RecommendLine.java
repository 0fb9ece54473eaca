/*
 * Pairs a line id with a time value, both stored exactly as given.
 */
package com.melnovio.common.line.available;

public class RecommendLine {
    public Integer lineId;
    public long time;

    public RecommendLine(Integer id, long timei) {
        this.lineId = id;
        this.time = timei;
    }
}
