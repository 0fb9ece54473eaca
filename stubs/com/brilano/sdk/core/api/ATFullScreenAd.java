// Stand-in for the TopOn / AnyThink SDK under the com.brilano.sdk names: a load succeeds unless the placement id is empty; a show reports show, reward and close.
package com.brilano.sdk.core.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Map;
import java.util.UUID;

/** What ATInterstitial and ATRewardVideoAd share: one placement, its listener, load and show. */
public abstract class ATFullScreenAd<L> {
    private final String placementId;
    private L listener;
    private boolean loading;
    private boolean ready;

    protected ATFullScreenAd(String placementId) {
        this.placementId = placementId;
    }

    protected abstract void dispatchLoaded(L listener);

    protected abstract void dispatchLoadFail(L listener, AdError error);

    protected abstract void dispatchShow(L listener, ATAdInfo info);

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void setAdListener(L listener) {
        this.listener = listener;
    }

    public L getAdListener() {
        return listener;
    }

    /**
     * Local extras are dropped in this stub, while the real SDK hands them on to its ad requests.
     */
    public void setLocalExtra(Map<String, Object> localExtra) {
    }

    public void load() {
        if (loading || ready) {
            return;
        }
        loading = true;
        post(() -> {
            loading = false;
            if (TextUtils.isEmpty(placementId)) {
                if (listener != null) {
                    dispatchLoadFail(listener, new AdError("3002", "PlacementId is empty", "", ""));
                }
                return;
            }
            ready = true;
            if (listener != null) {
                dispatchLoaded(listener);
            }
        });
    }

    public boolean isAdReady() {
        return ready;
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(loading, ready, ready ? new ATAdInfo(placementId, "", "") : null);
    }

    public void show(Activity activity) {
        show(activity, null);
    }

    /**
     * The activity is never used here, while the real SDK opens its ad screen from it.
     */
    public void show(Activity activity, ATShowConfig showConfig) {
        if (!ready) {
            return;
        }
        ready = false;
        ATAdInfo info = new ATAdInfo(placementId, UUID.randomUUID().toString(), showConfig == null ? "" : showConfig.getShowCustomExt());
        post(() -> {
            if (listener != null) {
                dispatchShow(listener, info);
            }
        });
    }
}
