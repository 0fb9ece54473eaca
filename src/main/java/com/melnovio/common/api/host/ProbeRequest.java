/*
 * Describes one probe: its target URL, the HostAddress under test and an integer type naming the
 * kind of configured entry it came from, plus public attempt and failure counters. Static helpers
 * map types to config keys and back, turn a TestReason into a reason string or a startup tag, and
 * build requests either from a given URL or from the IP-check URL that BestUrlManager builds from
 * the entry's raw form.
 */
package com.melnovio.common.api.host;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melnovio.common.api.BestUrlManager;

import java.util.Set;

public class ProbeRequest {
    public static final String STARTUP_REASON = "startup";
    public static final String STARTUP_RETRY_REASON = "startupRetry";
    public static final String BACK_APP_REASON = "backApp";
    public static final String CONNECT_REASON = "connect";
    public static final String FAILURE_REASON = "failure";
    public static final String MANUALLY_REASON = "manually";
    public static final String RESET_TEST_REASON = "resetTest";
    private static final String HOSTS_KEY = "hosts";
    private static final String LINES_KEY = "lines";
    private static final String FIREBASE_AUTHORITY_KEY = "firebaseAuthority";
    private static final String FIREBASE_DOMAIN_KEY = "firebaseDomain";
    private static final String FIREBASE_SNI_AUTHORITY_KEY = "firebaseSniAuthority";
    private static final String CDN_DOMAIN_KEY = "cdnDomain";
    private static final String CDN_IP_KEY = "cdnIp";
    public static final int TYPE_HOSTS = 1;
    public static final int TYPE_LINES = 2;
    public static final int TYPE_FIREBASE_AUTHORITY = 3;
    public static final int TYPE_FIREBASE_DOMAIN = 4;
    public static final int TYPE_FIREBASE_SNI_AUTHORITY = 5;
    public static final int TYPE_CDN_DOMAIN = 6;
    public static final int TYPE_CDN_IP = 7;

    /**
     * True only when both CDN types are present; either one alone gives false.
     */
    public static boolean isCdnPair(@NonNull Set<Integer> types) {
        return types.contains(TYPE_CDN_DOMAIN) && types.contains(TYPE_CDN_IP);
    }

    @NonNull
    public static String startupTag(TestReason reason, boolean isStartupRetry) {
        String result = STARTUP_REASON;
        switch (reason) {
            case BackApp:
            case Connect:
            case Failure:
                break;
            case Startup:
                if (!isStartupRetry) {
                    result = "";
                }
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    @NonNull
    public static String reasonName(TestReason reason, boolean isStartupRetry) {
        String result;
        switch (reason) {
            case Startup:
                result = isStartupRetry ? STARTUP_RETRY_REASON : STARTUP_REASON;
                break;
            case Connect:
                result = CONNECT_REASON;
                break;
            case Manually:
                result = MANUALLY_REASON;
                break;
            case BackApp:
                result = BACK_APP_REASON;
                break;
            case Failure:
                result = FAILURE_REASON;
                break;
            case ResetTest:
                result = RESET_TEST_REASON;
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    /**
     * Inverse of typeForKey for the seven known types. An unknown type yields "default", which
     * typeForKey maps back to null.
     */
    public static String keyForType(int authorityType) {
        String result;
        switch (authorityType) {
            case TYPE_CDN_IP:
                result = CDN_IP_KEY;
                break;
            case TYPE_CDN_DOMAIN:
                result = CDN_DOMAIN_KEY;
                break;
            case TYPE_FIREBASE_AUTHORITY:
                result = FIREBASE_AUTHORITY_KEY;
                break;
            case TYPE_FIREBASE_DOMAIN:
                result = FIREBASE_DOMAIN_KEY;
                break;
            case TYPE_FIREBASE_SNI_AUTHORITY:
                result = FIREBASE_SNI_AUTHORITY_KEY;
                break;
            case TYPE_LINES:
                result = LINES_KEY;
                break;
            case TYPE_HOSTS:
                result = HOSTS_KEY;
                break;
            default:
                result = "default";
                break;
        }
        return result;
    }

    @Nullable
    public static Integer typeForKey(String configKey) {
        if (configKey == null) {
            return null;
        }
        switch (configKey) {
            case HOSTS_KEY:
                return TYPE_HOSTS;
            case LINES_KEY:
                return TYPE_LINES;
            case FIREBASE_AUTHORITY_KEY:
                return TYPE_FIREBASE_AUTHORITY;
            case FIREBASE_DOMAIN_KEY:
                return TYPE_FIREBASE_DOMAIN;
            case FIREBASE_SNI_AUTHORITY_KEY:
                return TYPE_FIREBASE_SNI_AUTHORITY;
            case CDN_DOMAIN_KEY:
                return TYPE_CDN_DOMAIN;
            case CDN_IP_KEY:
                return TYPE_CDN_IP;
            default:
                return null;
        }
    }

    public static ProbeRequest forEntry(@NonNull HostAddress e, int authorityType) {
        // The URL is derived from the entry's raw form rather than its hostname.
        return of(e, BestUrlManager.buildIpCheckUrlForAuthority(e.getRaw()), authorityType);
    }

    /**
     * Takes the URL before the type, while the private constructor takes the type first.
     */
    public static ProbeRequest of(@NonNull HostAddress entry, String testApiUrl, int testType) {
        return new ProbeRequest(testType, testApiUrl, entry);
    }

    /**
     * Start at zero and are never updated by this class; any counting is left to callers, without
     * synchronization.
     */
    public int attempts = 0;
    public int failures = 0;
    public final String url;
    private final int authorityType;
    @NonNull
    public final HostAddress entry;

    private ProbeRequest(int authorityType, String url, @NonNull HostAddress entry) {
        this.authorityType = authorityType;
        this.url = url;
        this.entry = entry;
    }

    /**
     * Goes through keyForType, so an unknown type yields "default".
     */
    public String getKey() {
        return keyForType(authorityType);
    }

    public int getType() {
        return authorityType;
    }

    /**
     * LINES, FIREBASE_AUTHORITY, FIREBASE_SNI_AUTHORITY and CDN_IP are the types that return false
     * here.
     */
    public boolean isHostOrDomain() {
        return authorityType == TYPE_HOSTS
            || authorityType == TYPE_FIREBASE_DOMAIN
            || authorityType == TYPE_CDN_DOMAIN;
    }

    public boolean isCdn() {
        return authorityType == TYPE_CDN_DOMAIN
            || authorityType == TYPE_CDN_IP;
    }

    public boolean isLines() {
        return authorityType == TYPE_LINES;
    }

    public boolean isHosts() {
        return authorityType == TYPE_HOSTS;
    }

}
