// Stand-in for the Pangle SDK (com.bytedance.sdk.openadsdk): a load succeeds unless the slot id is empty; a show reports shown, reward and dismissed.
package com.bytedance.sdk.openadsdk.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

/** The load answer on the main thread and the show sequence the full-screen formats share. */
public abstract class PAGAd<L extends PAGAdInteractionCallback> {
    private L listener;

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public interface LoadAnswer<T> {
        void onAdLoaded(T ad);

        void onError(PAGErrorModel error);
    }

    protected static <T> void answer(String slotId, T ad, LoadAnswer<T> answer) {
        post(() -> {
            if (TextUtils.isEmpty(slotId)) {
                answer.onError(new PAGErrorModel(40006, "slot id is empty"));
            } else {
                answer.onAdLoaded(ad);
            }
        });
    }

    public void setAdInteractionListener(L listener) {
        this.listener = listener;
    }

    public void setAdInteractionCallback(L callback) {
        this.listener = callback;
    }

    protected void onShowing(L listener) {
    }

    public void show(Activity activity) {
        post(() -> {
            L current = listener;
            if (current == null) {
                return;
            }
            current.onAdShowed();
            onShowing(current);
            current.onAdDismissed();
        });
    }
}
