/*
 * Tracks one connection attempt: a request id and reason fixed at creation, counts of network and
 * server errors, and details set along the way such as source, protocol, region and access host.
 * tryComplete lets exactly one caller claim completion. onError raises the error counts one
 * failure at a time, and recordTracker replaces them outright.
 */
package com.melnovio.common.connect.vpn;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import androidx.annotation.NonNull;

import com.google.gson.JsonSyntaxException;
import com.melnovio.common.api.BestUrlManager;
import com.melnovio.common.api.error.TikServerException;
import com.melnovio.common.connect.ConnectHelper;
import com.melnovio.common.connect.ConnectInfo;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.utils.RequestCounter;
import com.melnovio.common.utils.StepTracer;

import d6.ConnectData;

import java.util.concurrent.atomic.AtomicInteger;

import rxhttp.wrapper.exception.ParseException;

public class ConnectAttempt implements ConnectData {
    /**
     * The first attempt gets Integer.MIN_VALUE, and each later id is computed from the previous
     * one by RequestCounter.NEXT_ID. The atomic update keeps concurrent creations from reading the
     * same previous value.
     */
    private final static AtomicInteger idCounter = new AtomicInteger(Integer.MIN_VALUE);
    public final int reason;
    public final int requestId;
    private int networkErrorCount;
    private int serverErrorCount;
    private ConnectInfo.Proto proto;
    private String source;
    private String pushRequestId;
    private volatile boolean completed = false;
    private volatile boolean independent = false;
    private String actualAccessHost;
    private volatile RegionList.Region region = null;
    private String requiredModeScene;

    private ConnectAttempt(int requestId, int reason) {
        this.reason = reason;
        this.requestId = requestId;
    }

    public static ConnectAttempt createDefault() {
        // A default attempt carries reason -1.
        return create(-1);
    }

    public static ConnectAttempt create(int reason) {
        int requestId = idCounter.getAndUpdate(RequestCounter.NEXT_ID);
        return new ConnectAttempt(requestId, reason);
    }

    @Override
    public boolean tryComplete() {
        // The check and the set happen under one lock, so among concurrent callers only the first
        // gets true and every later call gets false.
        synchronized (this) {
            if (this.completed) {
                return false;
            }
            this.completed = true;
        }
        return true;
    }

    @Override
    public String getProtoName() {
        // Null until setSourceAndProto supplies a protocol.
        return proto == null ? null : proto.getName();
    }

    @Override
    public boolean isIndependent() {
        return this.independent;
    }

    @Override
    public int getReason() {
        return this.reason;
    }

    @Override
    public String getSource() {
        return this.source;
    }

    @Override
    public Object getRegion() {
        return this.region;
    }

    @Override
    public String getAccessHost() {
        // An unset or empty access host falls back to BestUrlManager.getAuthority().
        return TextUtils.isEmpty(this.actualAccessHost) ? BestUrlManager.getAuthority() : this.actualAccessHost;
    }

    @Override
    public int getRequestId() {
        return this.requestId;
    }

    @Override
    public int getNetworkErrorCount() {
        return this.networkErrorCount;
    }

    @Override
    public int getServerErrorCount() {
        return this.serverErrorCount;
    }

    public String getPushRequestId() {
        return pushRequestId;
    }

    public String getRequiredModeScene() {
        return this.requiredModeScene;
    }

    public void setActualAccessHost(String accessHost) {
        this.actualAccessHost = accessHost;
    }

    public void setRegion(RegionList.Region region) {
        this.region = region;
    }

    public void setIndependent(boolean independent) {
        this.independent = independent;
    }

    public void setPushRequestId(String pushProfileRequestId) {
        this.pushRequestId = pushProfileRequestId;
    }

    public void setSourceAndProto(String source, ConnectInfo.Proto proto) {
        this.source = source;
        this.proto = proto;
    }

    public void setRequiredModeScene(String scene) {
        this.requiredModeScene = scene;
    }

    /**
     * A null tracker resets both counts to zero. Otherwise the tracker's first count becomes the
     * network error count and its second the server error count, overwriting anything onError
     * added.
     */
    public void recordTracker(@Nullable StepTracer tracker) {
        if (tracker == null) {
            this.networkErrorCount = 0;
            this.serverErrorCount = 0;
        } else {
            this.serverErrorCount = tracker.getSecondCount();
            this.networkErrorCount = tracker.getFirstCount();
        }
    }

    public void onError(@NonNull Throwable e) {
        // Network errors are checked first, so an exception that ConnectHelper.isNetworkError
        // accepts is never counted as a server error. Throwables of any other type change neither
        // count.
        if (ConnectHelper.isNetworkError(e)) {
            this.networkErrorCount += 1;
        } else if (e instanceof TikServerException || e instanceof JsonSyntaxException || e instanceof ParseException) {
            this.serverErrorCount += 1;
        }
    }
}
