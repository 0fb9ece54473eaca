package com.melnovio.common.utils;

import java.util.function.IntUnaryOperator;

/**
 * Steps for the AtomicInteger counters of request ids, test generations and versions.
 */
public final class RequestCounter {
    public static final IntUnaryOperator INCREMENT = value -> value + 1;
    public static final IntUnaryOperator NEXT_ID = INCREMENT;
    public static final IntUnaryOperator UPDATER = INCREMENT;

    private RequestCounter() {
    }
}
