/*
 * Counts the answers to one round of liveness probes and tells when all have arrived and whether
 * any succeeded.
 */
package com.dralarex.shadowsocks.netlive;

import com.tordevio.core.log.LogUtils;

import java.util.Locale;

public class LiveResult {
    /**
     * Set to true by any success. fail sets it to false only when every probe of the round has
     * failed.
     */
    public boolean mIsSuccess;
    public int mFailTimes;
    public int mSuccessTimes;
    private int mSize;
    private String mTag;
    public boolean mStart;
    public boolean mIsSock;

    public LiveResult(String tag, int size, boolean isSock) {
        mTag = tag;
        mSize = size;
        mIsSock = isSock;
    }

    public synchronized void fail() {
        mFailTimes++;
        if (mFailTimes == mSize) {
            mIsSuccess = false;
        }
        LogUtils.i(String.format(Locale.US, "tag : %s , check live fail , times = %d , size = %d", mTag, mFailTimes, mSize));
    }

    public boolean isEnd() {
        // A round is complete when the answers equal the requests sent. Example: 2 failures plus 1
        // success with size 3.
        return mFailTimes + mSuccessTimes == mSize;
    }

    public void reset() {
        mIsSuccess = false;
        mFailTimes = 0;
        mSuccessTimes = 0;
        mStart = false;
    }

    /**
     * Marks that the direct follow-up check has been launched in this round; reset clears the
     * mark.
     */
    public void start() {
        mStart = true;
    }

    public synchronized void success() {
        mIsSuccess = true;
        mSuccessTimes++;
        LogUtils.i(String.format("tag : %s , check live success", mTag));
    }
}
