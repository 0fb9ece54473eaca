/*
 * Wraps a failure in an immutable value that holds the unwrapped throwable, a user-facing message,
 * a general error code and an API error code, all computed once by ExceptionHelper in the
 * constructor. The deprecated show overloads toast the extracted message. When that message is
 * empty, they fall back to the throwable's own message, a given string or a string resource, and
 * they always return true.
 */
package com.melnovio.common.api.error;

import android.text.TextUtils;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ResourceUtils;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.utils.RxErrorUtils;

/**
 * <pre>
 *     description : 错误信息
 * </pre>
 */
public class ErrorInfo {
    public static final String MSG_NOT_FOREGROUND = "App is not Foreground before connect";
    private final int errorCode;
    private final int apiErrorCode;
    private final String errorMsg;
    private final Throwable throwable;

    /**
     * RxErrorUtils.unwrapThrowable may return a different throwable, so the log line and all three
     * extracted values must use its result, not the argument.
     */
    public ErrorInfo(Throwable throwable) {
        throwable = RxErrorUtils.unwrapThrowable(throwable);
        LogUtils.w("ErrorInfo  | msg = " + throwable);
        this.throwable = throwable;
        errorMsg = ExceptionHelper.extractUserTips(this.throwable);
        errorCode = ExceptionHelper.extractErrorCode(this.throwable);
        apiErrorCode = ExceptionHelper.extractApiErrorCode(this.throwable);
    }

    public int getApiErrorCode() {
        return apiErrorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    @Deprecated
    public boolean show() {
        // An empty extracted message falls back to the throwable's own message, which may itself
        // be null.
        ToastUtils.showAppMessage(TextUtils.isEmpty(errorMsg) ? throwable.getMessage() : errorMsg);
        return true;
    }

    @Override
    public String toString() {
        // apiErrorCode is left out of this text.
        return "ErrorInfo{" +
                "errorCode=" + errorCode +
                ", errorMsg='" + errorMsg + '\'' +
                ", throwable=" + throwable +
                '}';
    }

    @Deprecated
    public boolean show(String standbyMsg) {
        // Uses the caller's text only when the extracted message is empty.
        ToastUtils.showAppMessage(TextUtils.isEmpty(errorMsg) ? standbyMsg : errorMsg);
        return true;
    }

    @Deprecated
    public boolean show(int standbyMsg) {
        // standbyMsg is a string resource id and is resolved only when it is needed.
        ToastUtils.showAppMessage(TextUtils.isEmpty(errorMsg) ? ResourceUtils.getString(standbyMsg) : errorMsg);
        return true;
    }
}
