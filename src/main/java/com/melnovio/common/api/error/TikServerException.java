package com.melnovio.common.api.error;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

/**
 * IOException carrying API and HTTP details copied from an OkHttp Response when it is built. The
 * Response itself is not kept.
 */
public class TikServerException extends IOException {

    /**
     * The API business code of the resources you access using an HTTP call.
     */
    private final int apiCode;
    /**
     * The error message returned by the API.
     */
    private final String apiMessage;
    /**
     * The API code as a string.
     */
    private final String errorCode;
    /**
     * The HTTP status code of the resources you access using an HTTP call.
     */
    private final int httpCode;
    /**
     * The detailed message of the HTTP status code of the resources you access using an HTTP call.
     */
    private final String httpMessage;
    /**
     * The HTTP method of the request.
     */
    private final String requestMethod;
    /**
     * The result of the request, if one was given.
     */
    private final String requestResult;
    /**
     * The URL of the resource you access using an HTTP call.
     */
    private final String requestUrl;
    /**
     * The HTTP headers of the response.
     */
    private final Headers responseHeaders;
    /**
     * Whether the response came from the network.
     */
    private final boolean hasNetworkResponse;

    /**
     * Creates a new exception without a request result.
     * @param apiCode      The API code.
     * @param apiMessage   The API message.
     * @param response     The response from the remote server.
     */
    public TikServerException(int apiCode, String apiMessage, @NonNull Response response) {
        // Delegates with a null result, so getRequestResult() returns null for exceptions built
        // this way.
        this(apiCode, apiMessage, response, null);
    }

    /**
     * Returns the API business code of a HTTP response.
     * @return int
     */
    public int getApiCode() {
        return apiCode;
    }

    /**
     * Returns the error message returned by the API.
     * @return String
     */
    public String getApiMessage() {
        return apiMessage;
    }

    /**
     * Returns the error code instead of a localized message.
     * @return String
     */
    @Nullable
    @Override
    public String getLocalizedMessage() {
        // Code that reads getLocalizedMessage() gets the numeric code as text, for example "401",
        // while getMessage() still returns the API message.
        return errorCode;
    }

    /**
     * Returns the API code as a string.
     * @return String
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the HTTP status code of the resources you access using an HTTP call.
     * @return int
     */
    public int getHttpCode() {
        return httpCode;
    }

    /**
     * Returns the detailed message of the HTTP status code.
     * @return String
     */
    public String getHttpMessage() {
        return httpMessage;
    }

    /**
     * Returns the HTTP method of the request.
     * @return String
     */
    public String getRequestMethod() {
        return requestMethod;
    }

    /**
     * Returns the result of the request; may be null.
     * @return String
     */
    public String getRequestResult() {
        return requestResult;
    }

    /**
     *  Returns the URL of the requested resource.
     * @return String
     */
    public String getRequestUrl() {
        return requestUrl;
    }

    /**
     * Returns the HTTP headers of the response.
     * @return Headers
     */
    public Headers getResponseHeaders() {
        return responseHeaders;
    }

    /**
     * Returns whether the response came from the network.
     * @return boolean
     */
    public boolean hasNetworkResponse() {
        return hasNetworkResponse;
    }

    @Override
    public String toString() {
        // Shows the API message via getMessage() and the code under Code=, so both appear even
        // though getLocalizedMessage() returns only the code.
        return getClass().getName() + ": Method=" + requestMethod +
               " Code=" + errorCode + "\n\n" + requestUrl + "\n\n" + responseHeaders +
               "\nmessage = " + getMessage();
    }

    /**
     * Constructs a new exception.
     * @param apiCode    The API code of the HTTP response.
     * @param apiMessage The API message.
     * @param response   The response from the remote server.
     * @param result     The result of the request.
     */
    public TikServerException(
        int apiCode, String apiMessage,
        @NonNull Response response, String result) {
        // getMessage() returns apiMessage as passed, which may be null.
        super(apiMessage);
        this.requestResult = result;
        // Always the decimal form of apiCode, for example 1002 gives "1002".
        this.errorCode = String.valueOf(apiCode);
        this.apiCode = apiCode;
        this.apiMessage = apiMessage;
        this.httpCode = response.code();
        this.httpMessage = response.message();
        final Request request = response.request();
        this.requestUrl = request.url().toString();
        this.requestMethod = request.method();
        this.responseHeaders = response.headers();
        // OkHttp leaves networkResponse() null when the response did not use the network, such as
        // a cache hit.
        this.hasNetworkResponse = (response.networkResponse() != null);
    }

}
