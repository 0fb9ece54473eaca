/*
 * Describes one ad request for the AdRequestInfo interface: a placement and request id fixed at
 * creation, a scene key and unit key that can be set later, flags and priority, an optional extras
 * Bundle, a per-request AdShowConfig, and a result callback that defaults to a no-op so
 * getCallback never returns null.
 */
package com.melnovio.common.ad;

import android.os.Bundle;

import androidx.annotation.NonNull;

public class AdRequest2 implements AdRequestInfo {
    /**
     * One shared no-op callback serves every request.
     */
    private static final ResultCallback defaultCallback = key -> ignoreCallback(key);

    private final String placement;
    private String sessionId;
    private String customTag;
    private final String requestId;

    private boolean enabled = true;  // 控制广告主要功能的开关
    private int priority = -1; // 广告优先级
    private boolean forceLoad;    // 是否强制加载广告
    private Bundle extras;    // 一个用于存储广告请求扩展信息的 Bundle


    private final AdShowConfig config = new AdShowConfig();
    private ResultCallback callback = defaultCallback;

    private AdRequest2(String placement) {
        this(placement, null, null);
    }

    private AdRequest2(String placement, String requestId, String sessionId) {
        this.placement = placement;
        this.requestId = requestId;
        this.sessionId = sessionId;
    }

    public static AdRequest2 create(String placement, String requestId, String sessionId) {
        return new AdRequest2(placement, requestId, sessionId);
    }

    public static AdRequest2 createDefault() {
        return createWithIds("", "");
    }

    private static void ignoreCallback(String key) {
    }

    public static AdRequest2 createWithRequestId(String id) {
        return createWithIds("", id);
    }

    /**
     * The first argument becomes the placement and the second the request id, with no session id;
     * createDefault gives placement "" and request id "", createWithRequestId("r1") gives
     * placement "" and request id "r1", and createWithPlacement("p1") gives placement "p1" and
     * request id "".
     */
    public static AdRequest2 createWithIds(String contentId, String placementId) {
        return create(contentId, placementId, null);
    }

    /**
     * Leaves placement and request id empty and sets only the session id, which getAdScene
     * returns.
     */
    public static AdRequest2 createWithSessionId(String id) {
        return create("", "", id);
    }

    public static AdRequest2 createWithPlacement(String id) {
        return createWithIds(id, "");
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public String getPlacement() {
        return placement;
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

    @Override
    public void setCacheKey(String id) {
        this.customTag = id;
    }

    @Override
    public boolean isSplash() {
        // Reports the forceLoad flag set through setForceLoad.
        return forceLoad;
    }

    @Override
    @NonNull
    public ResultCallback getCallback() {
        return callback;
    }

    @Override
    @NonNull
    public AdShowConfig getListener() {
        return config;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public void setSceneKey(String key) {
        // Replaces the session id given at creation; getAdScene returns the latest value.
        this.sessionId = key;
    }

    @Override
    public boolean isMainPage() {
        return enabled;
    }

    @Override
    public String getAdScene() {
        return sessionId;
    }

    @Override
    public String getAdUnit() {
        return customTag;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setForceLoad(boolean forceLoad) {
        this.forceLoad = forceLoad;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }
}
