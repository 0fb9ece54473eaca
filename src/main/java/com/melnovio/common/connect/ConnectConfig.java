/*
 * Declares the settings the connection code reads, on top of the RawResponseHandler contract:
 * string tag constants, two millisecond timeouts, the boost protocol, the config request host and
 * six optional tuning values.
 */
package com.melnovio.common.connect;

import androidx.annotation.Nullable;

import com.melnovio.common.api.base.RawResponseHandler;

import java.util.Map;

public interface ConnectConfig extends RawResponseHandler {
        String EMPTY_TAG = "";
        int TIMEOUT_ALT_MS = 1001;
        String CA_TAG = "ca";
        String C_TAG = "c";
        String GO_TAG = "go";
        String FIREBASE_TAG = "firebase";
        String API_TAG = "api";
        String MANUALLY_TAG = "manually";
        String DEFAULT_TAG = "default";
        String DEFAULT_SOURCE = "default";
        String STREAMING_TAG = "streaming";
        String ERROR_TAG = "err";
        String PRE_TAG = "pre";
        String MR_TAG = "mr";
        String MR_TIMER_TAG = "mr_timer";
        String REG_TAG = "reg";

        /**
         * Unlike the getters below, getBoostProto and getConfigRequestHost carry no Nullable mark
         * and have no fallback in ConnectConfigDefaults.
         */
        ConnectInfo.Proto getBoostProto();

        /**
         * Each Nullable getter may return null, and ConnectConfigDefaults returns null for all six
         * of them.
         */
        @Nullable
        Map<String, String> getBootChunks();

        @Nullable
        Boolean isDnsViaProxy();

        @Nullable
        Boolean isUtEnhancedTest();

        @Nullable
        Integer getUtConcurrency();

        @Nullable
        Integer getUtIntervalSec();

        @Nullable
        Integer getUtToleranceMs();

        String getConfigRequestHost();

        int TIMEOUT_MS = 1000;
    }
