package com.tordevio.core.util.excutor.pool;

/**
 * A task with a name for the slow-run log; skipsTimeCheck leaves it out of that log.
 */
public interface NamedTask extends Runnable {
    String getName();

    boolean skipsTimeCheck();
}
