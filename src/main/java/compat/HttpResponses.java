package compat;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads of an OkHttp response that the parsers share.
 */
public final class HttpResponses {
    private HttpResponses() {
    }

    public static Request request(Response response) {
        return response.request();
    }

    public static boolean isGzip(Response response) {
        return "gzip".equalsIgnoreCase(response.header("Content-Encoding"));
    }
}
