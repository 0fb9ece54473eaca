/*
 * Bundles a group name, the pinged line and whether its ping succeeded, all set through the
 * constructor.
 */
package com.melnovio.common.line.ping;

import com.melnovio.common.line.entity.LineInfo;

public class PingEvent {
    public String groupName;
    public LineInfo lineInfo;
    public boolean success;

    public PingEvent(String groupName, LineInfo lineInfo, boolean success) {
        this.groupName = groupName;
        this.lineInfo = lineInfo;
        this.success = success;
    }
}
