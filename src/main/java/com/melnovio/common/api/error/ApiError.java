package com.melnovio.common.api.error;

/**
 * The error an API call ended with, as handed to a {@link ResultConsumer}: the code and the user
 * message that {@link ErrorInfo} extracts from the throwable, under the names the callers read.
 */
public class ApiError extends ErrorInfo {

    public ApiError(Throwable throwable) {
        super(throwable);
    }

    public int getCode() {
        return getErrorCode();
    }

    public String getMessage() {
        return getErrorMsg();
    }

    public String getErrorMessage() {
        return getErrorMsg();
    }

    public String getMsg() {
        return getErrorMsg();
    }

    public Throwable getError() {
        return getThrowable();
    }
}
