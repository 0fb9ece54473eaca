/*
 * Turns throwables from the network stack into user-facing text, numeric codes and short
 * diagnostic report strings, and filters errors through shouldTrackUrlOn. Each extract method
 * branches on exception type. TikServerException and TikCommonException carry their own codes and
 * messages, rxhttp's HttpStatusCodeException carries an HTTP status, and timeout, connect and
 * unknown-host errors map to string resources chosen partly by current connectivity. The methods
 * lean on each other: extractReportMessage falls back to extractReportInfo fed by extractUserTips,
 * and extractUserTips uses extractErrorCode for parse errors. All members are static and no state
 * is shared.
 */
package com.melnovio.common.api.error;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ResourceUtils;
import com.google.gson.JsonSyntaxException;
import com.melnovio.common.InternalDevException;
import com.melnovio.common.R;
import com.melnovio.common.api.BestUrlManager;
import com.melnovio.common.api.base.BaseResponse;

import io.reactivex.exceptions.UndeliverableException;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLHandshakeException;

import rxhttp.wrapper.entity.OkResponse;

import okhttp3.ResponseBody;

import rxhttp.RxHttpPlugins;
import rxhttp.wrapper.exception.HttpStatusCodeException;
import rxhttp.wrapper.exception.ParseException;

public class ExceptionHelper {

    /**
     * Passes the localized not_available_region text and a fixed English text to
     * TikCommonException, so the app context must already be available.
     */
    public static Exception createPolicyReject() {
        return new TikCommonException(FobApp.getAppContext().getString(R.string.not_available_region), "not available in your current region");
    }

    /**
     * Only server exceptions carry an API code; any other non-null throwable gives -1, and null
     * gives -9999.
     */
    public static int extractApiErrorCode(@Nullable final Throwable error) {
        if (error == null) {
            return -9999;
        }
        if (error instanceof TikServerException) {
            return ((TikServerException) error).getApiCode();
        } else {
            return -1;
        }
    }

    /**
     * 提取error code
     */
    public static int extractErrorCode(@Nullable final Throwable error) {
        if (error == null) {
            return -9999;
        }
        // Sources are tried from most to least specific: the API code, then the HTTP status, then
        // a message that parses as an integer. For example, a localized message of "503" yields
        // 503, while "timeout" or a null message falls through to -9999.
        if (error instanceof TikServerException) {
            return ((TikServerException) error).getApiCode();
        }
        if (error instanceof HttpStatusCodeException) {
            int errorCode = ((HttpStatusCodeException) error).getStatusCode();
            return errorCode;
        }
        // Some errors carry a numeric code as their message
        try {
            String errorLocalizedMessage = error.getLocalizedMessage();
            return Integer.parseInt(errorLocalizedMessage);
        } catch (NumberFormatException e) {

        }
        return -9999;
    }

    /**
     * Builds a short diagnostic string, usually a simplified class name followed by details and
     * separated by semicolons; a null error yields userTips unchanged.
     */
    public static String extractReportInfo(@Nullable Throwable error, String userTips) {
        if (error == null) {
            return userTips;
        }
        Throwable throwable = extractThrowable(error);
        if (throwable == null) {
            throwable = error;
        }

        // Unknown-host failures are handled first and never include userTips: "NS; Offline" when
        // connectivity is down, otherwise "NS; Dns timeout".
        if (throwable instanceof UnknownHostException) {
            if (isNetworkOffline()) {
                return "NS; Offline";
            }
            return "NS; Dns timeout";
        }
        // The suffix is used only by the timeout and connect branches below, e.g.
        // "SocketTimeout;Off;connect timed out" when offline.
        String off = isNetworkOffline() ? ";Off" : "";

        // A non-empty developer message wins here and gets the cause's simplified class name as a
        // prefix when there is a cause, e.g. "NPE;" followed by the message.
        if (error instanceof InternalDevException) {
            String devMsg = ((InternalDevException) error).getDeveloperMessage();
            if (!TextUtils.isEmpty(devMsg)) {
                if (error.getCause() == null) {
                    return devMsg;
                } else {
                    return getClassSimpleName(error.getCause().getClass()) + ";" + devMsg;
                }
            }
        }

        if (throwable instanceof SocketTimeoutException || throwable instanceof TimeoutException) {
            return getClassSimpleName(throwable.getClass()) + off + ";" + throwable.getMessage();
        }

        if (throwable instanceof ConnectException) {
            return getClassSimpleName(throwable.getClass()) + off + ";" + throwable.getMessage();
        }

        // Any other type gets its simplified class name plus userTips, e.g. "Illegal;" followed by
        // the tip for an IllegalArgumentException.
        return getClassSimpleName(throwable.getClass()) + ";" + userTips;
    }

    /**
     * Picks the most specific text each exception type carries and falls back to extractReportInfo
     * when none is found, so the passed message is returned unchanged only for a null error.
     */
    public static String extractReportMessage(@Nullable Throwable error, String message) {
        if (error instanceof TikServerException) { // 服务端错误有对应的错误信息
            TikServerException apiException = (TikServerException) error;
            String apiMessage = apiException.getApiMessage();
            if (!TextUtils.isEmpty(apiMessage)) {
                return apiMessage;
            }
            // 服务端错误，无错误信息
            if (apiException.getHttpCode() != 200) {
                final String httpMessage = apiException.getHttpMessage();
                if (!TextUtils.isEmpty(httpMessage)) {
                    return apiException.getHttpCode() + ":" + httpMessage;
                }
            }
        } else if (error instanceof TikCommonException) {
            final TikCommonException commonException = (TikCommonException) error;
            final String developMessage = commonException.getDeveloperMessage();
            // Prefers the developer message over the user message, the reverse of extractUserTips,
            // and returns whichever is chosen without further fallback.
            return TextUtils.isEmpty(developMessage) ? commonException.getUserMessage() : developMessage;

        } else if (error instanceof HttpStatusCodeException) {
            // 服务端错误，无错误信息
            HttpStatusCodeException statusCodeException = (HttpStatusCodeException) error;
            final int HTTP_CODE = statusCodeException.getStatusCode();
            // Status 404, for example, yields "http@404=" followed by the exception message.
            return "http@" + HTTP_CODE + "=" + statusCodeException.getMessage();
        } else if (error instanceof InternalDevException) {
            String devMsg = ((InternalDevException) error).getDeveloperMessage();
            if (!TextUtils.isEmpty(devMsg)) {
                if (error.getCause() == null) {
                    return devMsg;
                } else {
                    // Joins with a colon here, where extractReportInfo uses a semicolon.
                    return getClassSimpleName(error.getCause().getClass()) + ":" + devMsg;
                }
            }
        }
        if (error != null) {
            message = extractReportInfo(error, extractUserTips(error));
        }
        return message;
    }

    /**
     * Returns null for null and otherwise the same throwable.
     */
    @Deprecated
    private static @Nullable
    Throwable extractThrowable(@Nullable final Throwable error) {
        if (error == null) {
            return null;
        }
        return error;
    }

    /**
     * Only a failed response yields text, with its error field first and then its status; a null
     * or successful response gives an empty string.
     */
    public static String extractUserTips(final BaseResponse response) {
        if (response != null && !response.isSuccess()) {
            if (!TextUtils.isEmpty(response.getError())) {
                return response.getError();
            }
            if (!TextUtils.isEmpty(response.getStatus())) {
                return response.getStatus();
            }
        }
        return "";
    }

    /**
     * Inside the do-while(false), break leaves early. Later checks overwrite earlier messages, so
     * their order sets the priority. A TikCommonException returns at once with its user message,
     * or its developer message when the user message is empty.
     */
    public static String extractUserTips(final @Nullable Throwable error, String defMsg) {
        if (error == null) {
            return defMsg == null ? "" : defMsg;
        }
        String message = null;
        final Throwable throwable = extractThrowable(error);

        final Throwable errorToAnalyze = throwable != null ? throwable : error;

        do {
            if (errorToAnalyze instanceof TikCommonException) {
                final TikCommonException commonException = (TikCommonException) errorToAnalyze;
                final String userMessage = commonException.getUserMessage();
                return TextUtils.isEmpty(userMessage) ? commonException.getDeveloperMessage() : userMessage;
            }
            // When connectivity cannot be checked it counts as offline, which selects the
            // unavailable text.
            if (errorToAnalyze instanceof UnknownHostException) { // 根本无法网络请求得到地址
                if (isNetworkOffline()) {
                    message = ResourceUtils.getString(R.string.tips_net_unavailable);
                } else {
                    message = ResourceUtils.getString(R.string.tips_net_timeout);
                }
            } else if (errorToAnalyze instanceof SocketTimeoutException || errorToAnalyze instanceof TimeoutException) {
                message = ResourceUtils.getString(R.string.tips_net_timeout);
            } else if (errorToAnalyze instanceof ConnectException) {
                message = ResourceUtils.getString(R.string.tips_net_unavailable);
            }
            final String code = errorToAnalyze.getLocalizedMessage();
            // A localized message that is exactly 404, 416 or 429 replaces any network text set
            // above; other or non-numeric messages leave it as is.
            final String statusCodeMessage = getUserMessageIfHttpStatusCode(code);
            if (!TextUtils.isEmpty(statusCodeMessage)) {
                message = statusCodeMessage;
            }

            // JSON syntax errors are only logged here; their text comes from the generic steps
            // below.
            if (errorToAnalyze instanceof JsonSyntaxException) {
                LogUtils.w("JsonSyntaxException code = " + code + " | msg = " + message);
            }

            // Parse errors exit at once with their own message, or, when that is empty, with
            // extractErrorCode's result as text.
            if (errorToAnalyze instanceof ParseException) {
                message = errorToAnalyze.getMessage();
                if (TextUtils.isEmpty(message)) {
                    message = String.valueOf(extractErrorCode(errorToAnalyze));
                }
                break;
            } else if (errorToAnalyze instanceof SSLHandshakeException) {
                // SSL 握手失败
                message = ResourceUtils.getString(R.string.tips_net_check_network);
            } else if (errorToAnalyze instanceof HttpStatusCodeException) {
                // Codes without mapped text become e.g. "HTTP 500", and this overrides anything
                // set earlier.
                int code0 = ((HttpStatusCodeException) errorToAnalyze).getStatusCode();
                String statusCodeMessage0 = getUserMessageForHttpStatusCode(code0);
                if (!TextUtils.isEmpty(statusCodeMessage0)) {
                    message = statusCodeMessage0;
                } else {
                    message = "HTTP " + code0;
                }
            }

            if (!TextUtils.isEmpty(message)) {
                break;
            }

            // The raw message is the last resort. An empty string is kept and returned, so only a
            // null message leads to defMsg below.
            message = errorToAnalyze.getMessage();
            if (!TextUtils.isEmpty(message)) {
                break;
            }
        } while (false);

        if (message == null) {
            return defMsg == null ? "" : defMsg;
        } else {
            return message;
        }
    }

    /**
     * Same as the two-argument form with an empty default, so the result is never null unless a
     * chosen exception message is null.
     */
    public static String extractUserTips(final @Nullable Throwable error) {
        return extractUserTips(error, "");
    }

    /**
     * Prefers the parsed body. When it is null, a non-empty error body is converted to
     * BaseResponse with the converter registered in RxHttpPlugins, and any conversion failure is
     * ignored. A body of unknown length (-1) is skipped. The error field comes first, then the
     * status, and finally "Http " plus the response code, e.g. "Http 502".
     */
    public static String getApiOrHttpErrorUserMessage(OkResponse<? extends BaseResponse> baseResponseResponse) {
        BaseResponse baseResponse = baseResponseResponse.body();
        if (baseResponse == null) {
            final ResponseBody body = baseResponseResponse.errorBody();
            if (body != null && body.contentLength() > 0) {
                try {
                    baseResponse = RxHttpPlugins.getConverter().convert(body, BaseResponse.class, false);
                } catch (Throwable throwable) {
                }
            }
        }
        String errorResult = baseResponse != null ? baseResponse.getError() : null;
        if (TextUtils.isEmpty(errorResult)) {
            errorResult = baseResponse != null ? baseResponse.getStatus() : null;
        }
        return TextUtils.isEmpty(errorResult) ? "Http " + baseResponseResponse.code() : errorResult;
    }

    public static String getApiOrHttpErrorUserMessage(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        // Uses the API message first, then "Http <status>" for status exceptions; anything else
        // yields an empty string, never null.
        String errorResult = throwable instanceof TikServerException ? ((TikServerException) throwable).getApiMessage() : null;
        if (TextUtils.isEmpty(errorResult) && throwable instanceof HttpStatusCodeException) {
            errorResult = "Http " + ((HttpStatusCodeException) throwable).getStatusCode();
        }
        return errorResult == null ? "" : errorResult;
    }

    /**
     * Shortens a few common exception classes for report strings, matching exact classes only, so
     * subclasses keep their own simple name.
     */
    private static String getClassSimpleName(Class clazz) {
        if (clazz == null) return "NullEx";
        if (clazz == SocketTimeoutException.class) return "SocketTimeout";
        if (clazz == NullPointerException.class) return "NPE";
        if (clazz == SocketException.class) return "Socket";
        if (clazz == SSLHandshakeException.class) return "SSLHandshake";
        if (clazz == HttpStatusCodeException.class) return "HttpStatus";
        if (clazz == IllegalArgumentException.class) return "Illegal";
        if (clazz == Exception.class) return "Ex";
        if (clazz == Throwable.class) return "Ex";
        return clazz.getSimpleName();
    }

    private static @Nullable
    String getUserMessageForHttpStatusCode(final int httpStatusCode) {
        String userMessage;
        // Only 404, 416 and 429 have localized text; null tells callers to look for another
        // message.
        switch (httpStatusCode) {
            case 429:
                userMessage = ResourceUtils.getString(R.string.tips_http_request_429);
                break;
            case 404:
                userMessage = ResourceUtils.getString(R.string.tips_http_request_404);
                break;
            case 416:
                userMessage = ResourceUtils.getString(R.string.tips_http_request_416);
                break;
            default:
                userMessage = null;
                break;
        }
        return userMessage;
    }

    private static @Nullable
    String getUserMessageIfHttpStatusCode(String code) {
        // Null or non-numeric text makes parseInt throw, which is swallowed and gives null.
        try {
            return getUserMessageForHttpStatusCode(Integer.parseInt(code));
        } catch (Throwable ignore) { // NumberFormatException
        }
        return null;
    }

    public static boolean isNetworkConnected(final Context context) {
        return isNetworkConnected(context, false);
    }

    /**
     * Any exception thrown while checking is treated as offline, as is a missing network, because
     * def is false.
     */
    private static boolean isNetworkOffline() {
        try {
            return !isNetworkConnected(FobApp.getAppContext());
        } catch (Throwable ignore) {
        }
        return true;
    }

    /**
     * Returns true by default and false for server exceptions (direct or as cause), JSON syntax,
     * parse and undeliverable errors. A socket timeout, direct or as cause, gives true only if its
     * message is non-empty and either lacks "connect to" or contains BestUrlManager's host. For
     * example, "failed to connect to other.host" gives false when the current host differs.
     */
    public static boolean shouldTrackUrlOn(Throwable error) {
        if (error instanceof TikServerException || error.getCause() instanceof TikServerException) {
            return false;
        }
        if (error instanceof JsonSyntaxException) {
            return false;
        }
        if (error instanceof ParseException) {
            return false;
        }
        if (error instanceof UndeliverableException) {
            return false;
        }
        if (error instanceof SocketTimeoutException || error.getCause() instanceof SocketTimeoutException) {
            boolean match;
            if (error instanceof SocketTimeoutException) {
                String msg = error.getMessage();
                if (TextUtils.isEmpty(msg)) {
                    match = false;
                } else if (msg.contains("connect to") && !msg.contains(BestUrlManager.getHost())) {
                    match = false;
                } else {
                    match = true;
                }
            } else {
                match = false;
            }
            // A qualifying cause can turn a non-matching direct timeout into a match, but never
            // the reverse.
            if (error.getCause() instanceof SocketTimeoutException) {
                String msg = error.getCause().getMessage();
                // An empty message or a timeout towards another host keeps the previous result
                if (!TextUtils.isEmpty(msg)
                        && !(msg.contains("connect to") && !msg.contains(BestUrlManager.getHost()))) {
                    match = true;
                }
            }
            if (match) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Reports whether the active network is available; with a null context, no active network or
     * an exception while querying, it returns def.
     */
    public static boolean isNetworkConnected(final Context context, final boolean def) {
        if (context != null) {
            try {
                ConnectivityManager connectivity = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                if (info != null) {
                    return info.isAvailable();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return def;
    }

}
