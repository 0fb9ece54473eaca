/*
 * Holds compile-time constants shared across the app. These are string keys and action names for
 * intents and storage, request and notification ids, retry settings and a cache lifetime, plus
 * nested groups of language codes, VPN channel names, status strings, credentials and connect
 * modes. It has no behaviour; other code reads these fields directly, and the compiler inlines the
 * primitive and string values at each use.
 */
package com.melnovio.common;

public class AppConstants {

    public static final String platform = "Android";
    public static final String tvDeviceType = "tv";
    public static final String hadOfferKey = "is_had_offer";
    public static final int maxRetryCount = 10;
    public static final int retryTypeTwo = 2;
    public static final int retryTypeThree = 3;
    /**
     * One hour in seconds: 60 * 60 = 3600.
     */
    public static final int cacheTtlSeconds = 60 * 60;
    public static final String cryptoIv = "0123456789654321";

    /**
     * In decimal these are 12289 and 12290, so a result handler can tell the two requests apart by
     * code.
     */
    public static final int requestCodeVpn = 0x3001;
    public static final int requestCodeVpnPrepare = 0x3002;

    public static final int notificationIdConnect = 0x2002;

    /**
     * Senders and receivers must use these exact strings, because intent actions and extras match
     * only on equal values.
     */
    public static final String extraRetryType = "extra_retry_type";
    public static final String actionConnect = "connect";
    public static final String actionConnectRetry = "connectRetry";
    public static final String actionDisconnect = "disconnect";
    public static final String actionNotifyStart = "notify_start";

    public static final byte[] encodedBytes = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    // region Language codes
    public static class LanguageCodes {
        public static final String langEn = "en";
        public static final String langCn = "cn";
    }
    // endregion

    // region VPN channel identifiers
    public static class VpnChannels {
        public static final String channelSvpn = "svpn";
        public static final String channelSvpnBeta = "svpn-beta";
    }
    // endregion

    // region Status values
    public static class StatusValues {
        public static final String statusOk = "ok";
        public static final String statusFail = "fail";
    }
    // endregion

    public static class ApiCredentials {
        public static final String credentialKey = "YOUR_API_KEY";
        public static final String credentialId = "YOUR_APP_ID";
    }

    public static class ConnectMode {
        public static final String normalMode = "normal";
        public static final String streamingMode = "streaming";
        public static final String gameMode = "game";
    }

    /**
     * Deprecated, so each use draws a compiler warning; connectInfoKey below is a separate key.
     */
    @Deprecated
    public static final String customServerKey = "custom_server";
    public static final String connectInfoKey = "connect_info_key";
}
