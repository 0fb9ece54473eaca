package com.brilano.sdk.core.common.threadpool;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    /**
     * Both methods get a new factory from Executors.defaultThreadFactory on each call and create the thread with it.
     */
    private static Thread createThread(Runnable r) {
        return Executors.defaultThreadFactory().newThread(r);
    }

    @Override
    public final Thread newThread(Runnable r) {
        return Executors.defaultThreadFactory().newThread(r);
    }
}
