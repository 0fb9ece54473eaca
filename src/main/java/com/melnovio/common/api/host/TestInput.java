/*
 * Describes one candidate API address to test, tagged with an int source type that maps both ways
 * to a string key. Instances are built only through fromEntry, which derives the test URL from the
 * entry's authority unless a URL is given. Static helpers turn a TestReason plus a retry flag into
 * a scene label or a fallback label, and instance checks classify the source type as product host,
 * local line, domain-like or CDN.
 */
package com.melnovio.common.api.host;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melnovio.common.api.Url;

import java.util.Set;

public class TestInput {
    /**
     * String key for each source type; getInputTypeFromKey and getSourceType(int) translate
     * between these and the int codes, so a new type needs a case in both.
     */
    private static final String
            TYPE_KEY_PRODUCT_HOST = "hosts",
            TYPE_KEY_LOCAL_LINE_AUTHORITY = "lines",
            TYPE_KEY_FIREBASE_AUTHORITY = "firebaseAuthority",
            TYPE_KEY_FIREBASE_DOMAIN = "firebaseDomain",
            TYPE_KEY_FIREBASE_SNI_AUTHORITY = "firebaseSniAuthority",
            TYPE_KEY_CDN_DOMAIN = "cdnDomain",
            TYPE_KEY_CDN_IP = "cdnIp";

    /**
     * Codes 1 to 7; of the three firebase kinds, only V2 counts as domain-like in
     * isDomainLikeSource.
     */
    public static final int TYPE_PRODUCT_HOST = 1;
    public static final int TYPE_LOCAL_LINE_AUTHORITY = 2;
    public static final int TYPE_FIREBASE_AUTHORITY_V1 = 3;
    public static final int TYPE_FIREBASE_AUTHORITY_V2 = 4;
    public static final int TYPE_FIREBASE_AUTHORITY_V3 = 5;
    public static final int TYPE_CDN_DOMAIN = 6;
    public static final int TYPE_CDN_IP = 7;

    public static final String SCENE_CONNECT = "connect",
            SCENE_MANUALLY = "manually",
            SCENE_FAILURE = "failure",
            SCENE_STARTUP = "startup",
            SCENE_STARTUP_RETRY = "startupRetry",
            SCENE_RESET_TEST = "resetTest",
            SCENE_BACK_APP = "backApp";

    private final int type;

    private TestInput(int type, String fullApiUrl, @NonNull ApiEntry entry) {
        this.type = type;
        this.fullApiUrl = fullApiUrl;
        this.entry = entry;
    }

    /**
     * True only when both CDN types are present; a set with just one of them gives false.
     */
    public static boolean containsAllCdnType(@NonNull Set<Integer> types) {
        return types.contains(TYPE_CDN_DOMAIN) && types.contains(TYPE_CDN_IP);
    }

    public String getSourceType() {
        return getSourceType(type);
    }

    /**
     * Inverse of getSourceType(int): "cdnIp" gives 7, while a null or unknown key gives null.
     */
    @Nullable
    public static Integer getInputTypeFromKey(String key) {
        if (key == null) {
            return null;
        }

        switch (key) {
            case TYPE_KEY_PRODUCT_HOST:
                return TYPE_PRODUCT_HOST;

            case TYPE_KEY_LOCAL_LINE_AUTHORITY:
                return TYPE_LOCAL_LINE_AUTHORITY;

            case TYPE_KEY_FIREBASE_AUTHORITY:
                return TYPE_FIREBASE_AUTHORITY_V1;

            case TYPE_KEY_FIREBASE_DOMAIN:
                return TYPE_FIREBASE_AUTHORITY_V2;

            case TYPE_KEY_FIREBASE_SNI_AUTHORITY:
                return TYPE_FIREBASE_AUTHORITY_V3;

            case TYPE_KEY_CDN_DOMAIN:
                return TYPE_CDN_DOMAIN;

            case TYPE_KEY_CDN_IP:
                return TYPE_CDN_IP;

            default:
                return null;
        }
    }

    /**
     * Connect, BackApp and Failure fall back to the startup scene; Startup does so only on retry,
     * so (Startup, false) gives an empty string, as do Manually, ResetTest and other reasons. A
     * null reason makes the switch throw NullPointerException.
     */
    @NonNull
    public static String getSceneFallbackFromReason(TestReason reason, boolean isRetry) {
        switch (reason) {
            case Connect:
            case BackApp:
            case Failure:
                return SCENE_STARTUP;
            case Startup:
                return isRetry ? SCENE_STARTUP : "";
            default:
                return "";
        }
    }

    /**
     * Startup splits on isRetry into startupRetry or startup; each other listed reason has its own
     * label, and any unlisted reason gives an empty string.
     */
    @NonNull
    public static String getSceneFromReason(TestReason reason, boolean isRetry) {
        switch (reason) {
            case Startup:
                return isRetry ? SCENE_STARTUP_RETRY : SCENE_STARTUP;
            case Connect:
                return SCENE_CONNECT;
            case Failure:
                return SCENE_FAILURE;
            case Manually:
                return SCENE_MANUALLY;
            case BackApp:
                return SCENE_BACK_APP;
            case ResetTest:
                return SCENE_RESET_TEST;
            default:
                return "";
        }
    }

    public final String fullApiUrl;
    @NonNull
    public final ApiEntry entry;

    /**
     * Mutable ranking values, both 0 until a caller sets them; nothing in this class reads them.
     */
    public int primaryPriority = 0;
    public int priority = 0;

    public boolean isProductHost() {
        return type == TYPE_PRODUCT_HOST;
    }

    public boolean isLocalLine() {
        return type == TYPE_LOCAL_LINE_AUTHORITY;
    }

    /**
     * True for product host, firebase V2 and CDN domain; CDN IP, local line and firebase V1 and V3
     * give false.
     */
    public boolean isDomainLikeSource() {
        return type == TYPE_PRODUCT_HOST
                || type == TYPE_FIREBASE_AUTHORITY_V2
                || type == TYPE_CDN_DOMAIN;
    }

    public boolean isFromCdn() {
        return type == TYPE_CDN_DOMAIN
                || type == TYPE_CDN_IP;
    }

    public int getType() {
        return type;
    }

    /**
     * Unknown codes give "default", which getInputTypeFromKey does not map back, so the round trip
     * holds only for codes 1 to 7.
     */
    public static String getSourceType(int type) {
        if (type == TYPE_CDN_IP) {
            return TYPE_KEY_CDN_IP;

        } else if (type == TYPE_CDN_DOMAIN) {
            return TYPE_KEY_CDN_DOMAIN;

        } else if (type == TYPE_FIREBASE_AUTHORITY_V1) {
            return TYPE_KEY_FIREBASE_AUTHORITY;

        } else if (type == TYPE_FIREBASE_AUTHORITY_V2) {
            return TYPE_KEY_FIREBASE_DOMAIN;

        } else if (type == TYPE_FIREBASE_AUTHORITY_V3) {
            return TYPE_KEY_FIREBASE_SNI_AUTHORITY;

        } else if (type == TYPE_LOCAL_LINE_AUTHORITY) {
            return TYPE_KEY_LOCAL_LINE_AUTHORITY;

        } else if (type == TYPE_PRODUCT_HOST) {
            return TYPE_KEY_PRODUCT_HOST;

        } else {
            return "default";
        }
    }

    /**
     * Derives the test URL from the entry's authority through Url.getIpTestUrlForUriAuthority; use
     * the three-argument form to supply a URL directly.
     */
    public static TestInput fromEntry(@NonNull ApiEntry entry, int type) {
        return fromEntry(entry, Url.getIpTestUrlForUriAuthority(entry.getAuthority()), type);
    }

    public static TestInput fromEntry(@NonNull ApiEntry entry, String fullApiUrl, int type) {
        return new TestInput(type, fullApiUrl, entry);
    }
}
