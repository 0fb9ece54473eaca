package com.melnovio.common.api.error;

/**
 * The default behaviour of {@link ResultConsumer}, for implementors that forward to it.
 */
public final class ConsumerHelper {

    private ConsumerHelper() {
    }

    public static void accept(ResultConsumer consumer, Object throwable) throws Exception {
        consumer.handleThrowable((Throwable) throwable);
    }

    public static void handleThrowable(ResultConsumer consumer, Throwable throwable) throws Exception {
        consumer.onResult(new ApiError(throwable));
    }
}
