/*
 * Shared base for line probes that turns a finished probe into stored state. The TCP or WebSocket
 * overload writes availability onto the line, updates LineManager, logs and posts an
 * AvailableEvent on the default EventBus; the UDP overload stores the ping result on the line and
 * in LineManager but posts no event. Both overloads share one flag, so whichever runs first wins
 * and every later call on the same instance is ignored.
 */
package com.melnovio.common.line.available;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.line.LineManager;
import com.melnovio.common.line.entity.LineInfo;

import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseAvailable {
    protected LineInfo mLineInfo;
    protected String mGroupName;
    /**
     * Set once by the first postResult and never reset, which makes each instance report a single
     * result.
     */
    private AtomicBoolean hasClose = new AtomicBoolean(false);

    protected BaseAvailable(LineInfo lineInfo, String groupName) {
        mLineInfo = lineInfo;
        mGroupName = groupName;
    }

    protected void postResult(boolean success, long costMs) {
        if (hasClose.compareAndSet(false, true)) {
            mLineInfo.available = success ? 1 : 0;
            if (success) {
                // The test time is only overwritten on success, so a failed probe leaves the last
                // good time on the line.
                mLineInfo.availableTestMs = costMs;
            }
            AvailableResult result = new AvailableResult(success, mLineInfo);
            LineManager.getInstance().updateAvailability(mLineInfo.id, mLineInfo.available);
            LogUtils.d(result.toString());
            EventBus.getDefault().post(new AvailableEvent(mGroupName, result, this));
        }
    }

    protected void postResult(UdpingResult udpingResult) {
        if (hasClose.compareAndSet(false, true)) {
            mLineInfo.setUdpingResult(udpingResult);
            LineManager.getInstance().updateUdping(mLineInfo.id, udpingResult);
            LogUtils.d(udpingResult.toString());
        }
    }

    public abstract void close();

    public abstract void connect();
}
