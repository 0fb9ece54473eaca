/*
 * Recognises link URIs by their path prefix or host, and keeps deep-link bookkeeping in static
 * state. That state is an in-memory pending URI keyed by a time id, a persisted unresolved URI
 * with its id in SafePreferences, and a deferred source and campaign. loadFirstLink copies a
 * persisted hash into the deferred campaign, which getDeferredSource and getDeferredCampaign then
 * return. clearPendingUri first tries to drop a matching pending entry, and otherwise clears the
 * persisted record when both its string and its id match. All state is static and volatile, so the
 * class is used without instances.
 */
package com.melnovio.common.analytics;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.melnovio.common.utils.SafePreferences;

import io.reactivex.disposables.Disposable;

public class AllAppLinks {

    public static final String DOMAIN = "links.example";
    public static final String PATH_PREFIX = "/allapp";

    private final static String FIRST_LINK_HASH_KEY = "first_link_hash_remote";
    private final static String FIRST_LINK_CLICK_KEY = "first_link_click_remote";
    private static final String UNRESOLVED_URI_KEY = "unresolved_uri";
    private static final String UNRESOLVED_URI_ID_KEY = "unresolved_uri_id";

    public static class Empty {
    }

    /**
     * Set only by saveDeferredCampaign with a non-empty value and null until then, so readers must
     * handle null.
     */
    private static volatile String deferredSource;
    private static volatile String deferredCampaign;

    /**
     * Pair of an id time and a URI; clearPendingUri clears it only when both parts match its
     * arguments.
     */
    private static volatile Pair<Long, Uri> pendingUri;
    private static volatile Disposable pendingRequest;

    public static boolean isAllAppLink(@NonNull Uri uri) {
        String path = uri.getPath();
        if (!TextUtils.isEmpty(path) && path.startsWith(PATH_PREFIX)) {
            return true;
        }
        String host = uri.getAuthority();
        return host != null && host.contains(DOMAIN);
    }

    public static void onIntentReceived(Intent intent) {
    }

    public static void onIntentConsumed(Intent intent) {
    }

    public static boolean matchesPendingUri(@Nullable Long systemTime) {
        if (systemTime == null) {
            return false;
        }
        Pair<Long, Uri> item = getPendingUri();
        if (item != null && item.first != null) {
            // Ids are whole longs, so a difference below 0.1 means the two times are exactly
            // equal.
            return Math.abs(item.first.longValue() - systemTime.longValue()) < 0.1;
        }
        return false;
    }

    public static void clearPendingUri(@Nullable Long systemTime, @NonNull Uri deeplink) {
        if (systemTime != null) {
            // Reads the field directly rather than through getPendingUri, and requires the URI to
            // be equal as well as the time.
            Pair<Long, Uri> item = pendingUri;
            if (item != null && item.first != null && item.second != null) {
                long diff = Math.abs(item.first.longValue() - systemTime.longValue());
                if (diff < 0.1 && item.second.equals(deeplink)) {
                    pendingUri = null;
                    return;
                }
            }
        }

        // Falls back to the persisted record, which is cleared only when both the stored string
        // and the stored id agree with the arguments.
        String value = SafePreferences.get(UNRESOLVED_URI_KEY, "");
        Long longValue = SafePreferences.get(UNRESOLVED_URI_ID_KEY, 0L);
        if (TextUtils.equals(value, deeplink.toString())) {
            boolean cleared;
            if (systemTime == null) {
                // A null time matches only a null stored id.
                cleared = longValue == null;
            } else {
                cleared = longValue != null && Math.abs(systemTime.longValue() - longValue.longValue()) < 0.1;
            }
            if (cleared) {
                // Storing an empty string also writes id 0; see storeUnresolvedUri.
                storeUnresolvedUri("");
            }
        }
    }

    public static void loadFirstLink(Context context) {
        // Load first link
        saveDeferredCampaign(
                SafePreferences.get(FIRST_LINK_HASH_KEY, ""),
                SafePreferences.get(FIRST_LINK_CLICK_KEY, 0L));
    }

    public static void onUriResolved(Uri uri, Long systemTime) {
    }

    public static boolean shouldSkipUri(Uri uri) {
        return false;
    }

    @Nullable
    public static String getDeferredSource() {
        return deferredSource;
    }

    @Nullable
    public static String getDeferredCampaign() {
        return deferredCampaign;
    }

    @Nullable
    public static Pair<Long, Uri> getPendingUri() {
        return null;
    }

    private static void storeUnresolvedUri(String uriString) {
        // An empty string pairs with id 0. Any other string is stamped with the elapsed time since
        // boot, which is the value clearPendingUri later compares against.
        long id = TextUtils.isEmpty(uriString) ?
                0 : SystemClock.elapsedRealtime();
        SafePreferences.putString(UNRESOLVED_URI_KEY, uriString);
        SafePreferences.putLong(UNRESOLVED_URI_ID_KEY, id);
    }

    private static void saveDeferredCampaign(@Nullable String value,
                                             @Nullable Long timing) {
        // A null or empty value leaves earlier deferred values in place, and timing is not used; a
        // non-empty value always sets the source to allapp.
        if (!TextUtils.isEmpty(value)) {
            deferredSource = "allapp";
            deferredCampaign = value;
        }
    }
}
