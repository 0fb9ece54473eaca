/*
 * Turns an OkHttp response into a typed BaseResponse and applies the app's reactions to it.
 * onParse records the server Date header and converts the body. On an HTTP status error, an
 * ErrorHandler tagged on the request may still produce a body. The business code is then checked,
 * with known error codes clearing the session, logging out or disabling the region, and only after
 * that is a saved HTTP error rethrown. Successful results get a behaviour flag, a server time
 * offset and a raw response callback where they apply.
 */
package com.melnovio.common.api;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.api.base.RawResponseHandler;
import com.melnovio.common.api.base.TimeOffsetListener;
import com.melnovio.common.api.error.TikServerException;
import com.melnovio.common.app.AppConfigManager;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.RxErrorUtils;
import com.melnovio.common.utils.ServerDateUtils;

import java.util.TimeZone;

import annotations.ApiName;
import compat.HttpResponses;
import handler.ErrorHandler;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Headers;
import okhttp3.Response;

import rxhttp.wrapper.exception.HttpStatusCodeException;
import rxhttp.wrapper.exception.ParseException;

@ApiName(name = "Response")
public class ResponseParser<T extends BaseResponse> extends rxhttp.wrapper.parse.TypeParser<T> {
    /**
     * SimpleDateFormat holds parse state and is not thread-safe, so each parser keeps its own;
     * syncServerTime sets GMT before every parse.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);

    protected ResponseParser() {
    }

    /**
     * If removing the RxHttp cache throws, clearUserInfo is skipped too, since both share one try.
     */
    private void clearUserCache() {
        try {
            rxhttp.RxHttpPlugins.getCache().removeAll();
            UserManager.getInstance().clearUserInfo(true);
        } catch (IOException e) {
            LogUtils.e("clearUserCache Error");
        }
    }

    /**
     * Parses the response, checks the business code and status, and then passes the result
     * to the optional server time and raw response hooks.
     * <p>
     * A failed business check is handled by code and thrown as {@link TikServerException}.
     * An HTTP error whose body could still be converted is thrown after the business check.
     */
    @Override
    public T onParse(@NonNull Response response) throws IOException {
        // Runs before conversion so the server date is applied even when parsing later throws.
        applyServerDate(response);

        HttpStatusCodeException httpStateCodeEx = null;
        Type type = types[0];

        T data = null;
        try {
            data = rxhttp.wrapper.utils.Converter.convert(response, type);
        } catch (HttpStatusCodeException e) {
            httpStateCodeEx = e;
            // The status error survives only if the request's ErrorHandler converts the error
            // body; otherwise the original exception propagates.
            data = handleHttpError(e, response, type);
            if (data == null) {
                throw e;
            }
        }
        if (data == null) {
            throw new ParseException(String.valueOf(-1024), "response is null", response);
        } else {
            // The business check precedes the HTTP rethrow, so a code such as 20001 still clears
            // the session when the server also sent an error status.
            if (!isSuccessCode(data.getCode(), data.getStatus())) {
                handleBusinessCode(data);
                throw new TikServerException(data.getCode(), data.getError(), response);
            }
            BestUrlManager.onInit();
            if (httpStateCodeEx != null) {
                throw httpStateCodeEx;
            }
            if (!TextUtils.isEmpty(response.header("BEHAV"))) {
                // Any non-empty BEHAV header sets behaviour 291, whatever its content.
                data.setExtBehavior(291);
            }
            if (data instanceof TimeOffsetListener) {
                this.syncServerTime(response, (TimeOffsetListener) data);
            }
            if (data instanceof RawResponseHandler) {
                try {
                    ((RawResponseHandler) data).handleRaw(response);
                } catch (Throwable ignored) {
                    // failures of the raw response handler are ignored
                }
            }
            return data;
        }
    }

    /**
     * Unlike onParse(), the handler result is dropped here, and the status exception is always rethrown.
     */
    private static <R> R parseResponse(Response response, Type type) throws IOException {
        try {
            return rxhttp.wrapper.utils.Converter.convert(response, type);
        } catch (HttpStatusCodeException e) {
            handleHttpError(e, response, type);
            throw  e;
        }
    }

    /**
     * Null means not recovered: either the request carries no ErrorHandler tag, or reading or
     * handling threw.
     */
    private static <R> R handleHttpError(HttpStatusCodeException e, Response response, Type type) throws IOException {
        try {
            boolean isGzip = HttpResponses.isGzip(response);
            ErrorHandler errorHandler = HttpResponses.request(response).tag(ErrorHandler.class);
            if (errorHandler == null) {
                return null;
            }
            return errorHandler.handle(e.getResult(), type, isGzip);
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Either test is enough: status "ok" with code 20001 counts as success, as does code 0 with
     * any status.
     */
    private boolean isSuccessCode(int code, String status) {
        return "ok".equals(status)
                || "success".equals(status)
                || code == 0;
    }

    /**
     * Codes without a case here only lead to the exception thrown by onParse.
     */
    private void handleBusinessCode(T data) {
        int code = data.getCode();
        if (code == -1) {
            AppConfigManager.getInstance().setAllowRegion(false);
        } else if (code == 20010) {
            LogUtils.w("user error login kick");
            this.clearUserCache();
        } else if (code == 20001) {
            LogUtils.w("user error LOGIN_INVALIDATE");
            this.clearUserCache();
        } else if (code == 40021) {
            UserManager.getInstance().logout();
        }
    }

    private void syncServerTime(Response response, TimeOffsetListener callback) {
        try {
            String constDate = response.header("Date");
            if (TextUtils.isEmpty(constDate)) {
                return;
            }

            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = dateFormat.parse(constDate);

            if (date == null) {
                return;
            }

            // The receive time is clamped to the current clock, so it is never later than now.
            long responseMs = response.receivedResponseAtMillis();
            final long localMs = System.currentTimeMillis();

            if (responseMs > localMs) {
                responseMs = localMs;
            }

            // Offset is local receive time minus server time: a Date of 12:00:00 GMT received at
            // 12:00:01.500 gives 1500 ms, accurate only to about a second because the header has
            // whole seconds.
            callback.setTimeAndOffsetMs(date.getTime(), responseMs - date.getTime());

        } catch (Exception e) {
            RxErrorUtils.reportError(e);
        }
    }

    /**
     * Passes the "Date" response header to {@link ServerDateUtils}.
     */
    private void applyServerDate(Response response) {
        Headers headers = response.headers();
        // Only a null header list is skipped; a missing Date header still reaches applyDate as
        // null.
        if (headers != null) {
            String dateHeader = headers.get("Date");
            ServerDateUtils.applyDate(response, dateHeader);
        }
    }

    public ResponseParser(Type type) {
        super(type);
    }

}
