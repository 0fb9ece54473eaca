package com.melnovio.common.ad;

import android.content.Context;

import androidx.annotation.Nullable;

public interface AdInitializer {
    void load(Context context, InitListener listener);

    /**
     * Adds onError2 for callers that want failures delivered separately; AdInitHelper calls it only
     * on failure.
     */
    interface DetailedInitListener extends InitListener {
        @Override
        void onFinished(boolean success, @Nullable String code, String message);

        void onError2(String code, String message);
    }

    interface InitListener {
        void onFinished(boolean success, @Nullable String code, String message);
    }
}
