package com.melnovio.common.overwrite;

/**
 * Shutdown hook for schedulers.
 *
 */
public interface Shutdownable {
    /**
     * RxSchedulers.resetIoScheduler calls this when the IO scheduler implements the interface.
     */
    void shutdown();
}
