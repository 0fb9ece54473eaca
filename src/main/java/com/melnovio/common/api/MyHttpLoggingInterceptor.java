/*
 * Builds a request line and, at HEADERS or BODY, adds the headers and a small text body, then logs
 * it before forwarding. After the answer arrives it logs the code, message, URL and elapsed time
 * in the same way. Level and filter are volatile and can be swapped while calls run; intercept
 * reads the level once, so one exchange is logged at a single level.
 */
package com.melnovio.common.api;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.URI;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

/**
 * Logs each request and answer to a logger, at the chosen level; a filter may leave requests
 * out (true = not logged).
 */
public class MyHttpLoggingInterceptor implements Interceptor {
    /**
     * Caps logged bodies at 65536 bytes: larger request bodies are left out, and answer bodies are
     * cut to this length.
     */
    private static final long MAX_BODY = 64 * 1024;

    public enum Level {
        NONE, BASIC, HEADERS, BODY
    }

    public interface Logger {
        void log(String message);
    }

    public interface Filter {
        boolean filter(URI uri, String message) throws Exception;
    }

    private final Logger logger;
    private volatile Level level = Level.NONE;
    private volatile Filter filter;

    public MyHttpLoggingInterceptor(Logger logger) {
        this.logger = logger;
    }

    public MyHttpLoggingInterceptor setLevel(Level level) {
        this.level = level;
        return this;
    }

    public MyHttpLoggingInterceptor setFilter(Filter filter) {
        this.filter = filter;
        return this;
    }

    /**
     * A filter that throws counts as not filtered, so the exchange is still logged.
     */
    private boolean isFiltered(Request request, String message) {
        Filter f = filter;
        if (f == null) return false;
        try {
            return f.filter(request.url().uri(), message);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A missing content type counts as text, so such bodies are logged too.
     */
    private static boolean isText(MediaType type) {
        return type == null || "text".equals(type.type()) || type.subtype().contains("json")
                || type.subtype().contains("x-www-form-urlencoded");
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        Level level = this.level;
        String line = "--> " + request.method() + " " + request.url();
        // The filter sees only the request line; when it returns true, neither the request, the
        // answer nor a failure is logged.
        if (level == Level.NONE || isFiltered(request, line)) {
            return chain.proceed(request);
        }
        StringBuilder out = new StringBuilder(line);
        if (level == Level.HEADERS || level == Level.BODY) {
            out.append('\n').append(request.headers());
            RequestBody body = request.body();
            // One-shot bodies are skipped because writeTo would use them up before the real send,
            // and a length of -1 (unknown) fails the range check.
            if (level == Level.BODY && body != null && !body.isOneShot() && isText(body.contentType())
                    && body.contentLength() >= 0 && body.contentLength() <= MAX_BODY) {
                Buffer buffer = new Buffer();
                body.writeTo(buffer);
                out.append('\n').append(buffer.readUtf8());
            }
        }
        logger.log(out.toString());

        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            logger.log("<-- HTTP FAILED: " + e);
            throw e;
        }
        long tookMs = (System.nanoTime() - start) / 1_000_000;
        out = new StringBuilder("<-- " + response.code() + " " + response.message() + " " + request.url() + " (" + tookMs + "ms)");
        if (level == Level.HEADERS || level == Level.BODY) {
            out.append('\n').append(response.headers());
            ResponseBody body = response.body();
            if (level == Level.BODY && body != null && isText(body.contentType())) {
                // peekBody copies up to MAX_BODY bytes without consuming the body, so the caller
                // can still read the full answer.
                out.append('\n').append(response.peekBody(MAX_BODY).string());
            }
        }
        logger.log(out.toString());
        return response;
    }
}
