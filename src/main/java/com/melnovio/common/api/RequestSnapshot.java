/*
 * Holds the fixed outcome of one test, set once by a factory: the error, the network answer flag,
 * the start and end times and the finished flag. Details the test code fills in later go into
 * mutable fields through the setters and attach. EMPTY is the only instance built with finished
 * false, so isValid and isSuccess are false for it. Every factory result is finished, and
 * isSuccess then only needs a null error.
 */
package com.melnovio.common.api;

import androidx.annotation.Nullable;

import com.melnovio.common.api.host.ProbeRequest;

import java.net.InetAddress;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;

/**
 * The outcome of one test request to an API host: its error (none on success), its timing, and
 * what the test attached to it.
 */
public class RequestSnapshot {
    /**
     * Stands for a host whose test has started but not finished.
     */
    public static final RequestSnapshot EMPTY = new RequestSnapshot(null, false, 0L, 0L, false);

    private final Throwable error;
    private final boolean networkResponse;
    private final long startMs;
    private final long endMs;
    private final boolean finished;

    /**
     * These are filled after construction; the factories set none of them, except response in
     * fromResponse, so all are null or false until then.
     */
    private Call call;
    private Response response;
    private HttpUrl url;
    private Object data;
    private String displayName;
    private boolean proxyConnection;
    private String resolvedHost;
    private InetAddress resolvedAddress;
    private String reportKey;
    private ProbeRequest input;
    private boolean applied;

    private RequestSnapshot(Throwable error, boolean networkResponse, long startMs, long endMs, boolean finished) {
        this.error = error;
        this.networkResponse = networkResponse;
        this.startMs = startMs;
        this.endMs = endMs;
        this.finished = finished;
    }

    public static RequestSnapshot fromResponse(Response response, long startMs, long endMs) {
        // OkHttp's networkResponse is null when the answer came only from cache, so the flag is
        // true only when the network was used.
        RequestSnapshot snapshot = new RequestSnapshot(null, response.networkResponse() != null, startMs, endMs, true);
        snapshot.response = response;
        return snapshot;
    }

    /**
     * Callers pass true for a failure after an answer arrived; failure() is the shortcut for the
     * case with no answer.
     */
    public static RequestSnapshot error(Throwable error, boolean hasNetworkResponse, long startMs, long endMs) {
        return new RequestSnapshot(error, hasNetworkResponse, startMs, endMs, true);
    }

    public static RequestSnapshot failure(Throwable error, long startMs, long endMs) {
        return error(error, false, startMs, endMs);
    }

    public void setCall(@Nullable Call call) {
        this.call = call;
    }

    public void setCallAndResponse(Call call, Response response) {
        this.call = call;
        this.response = response;
    }

    public boolean isSuccess() {
        return finished && error == null;
    }

    @Nullable
    public Throwable getError() {
        return error;
    }

    /**
     * Both times come from the caller, e.g. start 1000 and end 1250 give 250; EMPTY gives 0.
     */
    public long getElapsedMs() {
        return endMs - startMs;
    }

    /**
     * Returns false while no call is attached, as for snapshots from error or failure until
     * setCall runs.
     */
    public boolean isCallCanceled() {
        return call != null && call.isCanceled();
    }

    public boolean hasNetworkResponse() {
        return networkResponse;
    }

    /**
     * Identity check against the one shared EMPTY; because EMPTY is shared, setters called on it
     * change it for every holder.
     */
    public boolean isPlaceholder() {
        return this == EMPTY;
    }

    public boolean isValid() {
        return finished;
    }

    /**
     * Binds a successful snapshot to the input it answered and the URL it was taken with.
     */
    public void attach(String key, ProbeRequest input, HttpUrl url) {
        // attach overwrites any URL set earlier through setUrl.
        this.reportKey = key;
        this.input = input;
        this.url = url;
    }

    public String getReportKey() {
        return reportKey;
    }

    @Nullable
    public ProbeRequest getInput() {
        return input;
    }

    @Nullable
    public HttpUrl getUrl() {
        return url;
    }

    public void setUrl(HttpUrl url) {
        this.url = url;
    }

    public void setApplied(boolean applied) {
        this.applied = applied;
    }

    public boolean hasData() {
        return data != null;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setProxyConnection(boolean proxyConnection) {
        this.proxyConnection = proxyConnection;
    }

    public void setResolvedAddress(String host, InetAddress address) {
        this.resolvedHost = host;
        this.resolvedAddress = address;
    }
}
