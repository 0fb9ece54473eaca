package com.brilano.sdk.core.common.threadpool;

import com.didiglobal.booster.instrument.j_2;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    /**
     * Both methods get a new factory from j_2.a on each call and create the thread with it.
     */
    private static Thread createThread(Runnable r) {
        return j_2.a("\u200bcom.brilano.sdk.core.common.vv.mn.mw").newThread(r);
    }

    @Override
    public final Thread newThread(Runnable r) {
        return j_2.a("\u200bcom.brilano.sdk.core.common.vv.mn.mw").newThread(r);
    }
}
