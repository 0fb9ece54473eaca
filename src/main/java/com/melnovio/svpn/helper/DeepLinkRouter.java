/*
 * Routes deep links to app pages through one singleton that gathers links from several sources.
 * Activity hooks pass intents to a main-thread debouncer, and its dispatch callback
 * onIntentDispatched reports each newly claimed boot intent to AllAppLinks. When an activity calls
 * handleDeepLink, a target uri is chosen from four sources: the data of a boot intent not yet
 * handled, a link buffered by AllAppLinks, a pending uri left by hasPendingRoute, or the install
 * attribution value. The uri is normalized to one host and path prefix and matched by URI_MATCHER
 * in routeWithCampaign, and after a successful launch its boot id is recorded in a short handled
 * list so that intent is not picked again. The pending uri fields and that list share the
 * handledIds lock.
 */
package com.melnovio.svpn.helper;

import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.core.util.Supplier;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.melnovio.common.BaseApp;
import com.melnovio.common.ad.AdController;
import com.melnovio.common.analytics.AllAppLinks;
import com.melnovio.common.analytics.AnalyticsLogger;
import com.melnovio.common.analytics.InstallAttribution;
import com.melnovio.common.base.LoadingController;
import com.melnovio.common.user.UserManager;
import com.melnovio.common.utils.AppUtils;
import com.melnovio.common.utils.IntentTimeoutTask;
import com.melnovio.common.utils.IntentTimeoutTask.IntentConsumer;
import com.melnovio.svpn.activity.MainActivity;
import com.melnovio.svpn.activity.TurboLinkActivity;
import com.melnovio.svpn.route.PageRouter;


import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements both callback types, so the debouncer reports dispatched intents through
 * onIntentDispatched and AppUtils hands intents over through handleIntent.
 */
public class DeepLinkRouter implements IntentConsumer, AppUtils.IntentCallback {

    /**
     * Keys of the bundle built by wrapBootBundle and read back by getBootPair; getBootId returns
     * -1 when the id key is missing.
     */
    public static final String BOOT_DATA_KEY = "boot_data";
    public static final String BOOT_DATA_ID_KEY = "boot_data_id";
    /**
     * Extras written by toDirectIntent. IS_DIRECT_DATA_KEY makes getBootBundle read the nested
     * bundle under DIRECT_BOOT_DATA_KEY instead of the start args, and it makes onIntentDispatched
     * ignore the intent unless the startup flag is also set.
     */
    private static final String IS_DIRECT_DATA_KEY = "is_direct_data";
    private static final String IS_STARTUP_KEY = "is_startup";
    private static final String DIRECT_BOOT_DATA_KEY = "direct_boot_data";

    /**
     * Canonical authority that normalizeUri puts on every uri, so the matcher patterns only have
     * to be registered for this one host.
     */
    public static final String HOST = "www.deeplink.example";
    /**
     * Shared path prefix of all patterns; all-app and smartlink prefixes are rewritten to it
     * before matching.
     */
    private static final String APP_PATH = "/app";

    private static final String SMARTLINK_PATH = "/smartlink";

    /**
     * Codes returned by URI_MATCHER. Several paths can share one code, so they open the same page.
     */
    private static final int MATCH_INIT = 1;
    private static final int MATCH_STANDARD = 2;
    private static final int MATCH_SERVERS = 3;
    private static final int MATCH_TIKTOK = 4;
    private static final int MATCH_DISCOUNT_70 = 5;
    private static final int MATCH_DISCOUNT = 6;
    private static final int MATCH_PROMOTION = 7;
    private static final int MATCH_REDEEM = 8;

    /**
     * Eager singleton; the constructor binds the debouncer to the main looper, so it can be built
     * from any thread.
     */
    public static final DeepLinkRouter INSTANCE = new DeepLinkRouter();

    /**
     * Routes that routeWithCampaign reports as handled without launching anything when the user is
     * VIP and excludePremiumRoutes is set. The promotion and redeem codes are not in this set, so
     * VIP users still reach those pages.
     */
    private static final Set<Integer> PREMIUM_ROUTE_CODES = new HashSet<>(Arrays.asList(
            MATCH_INIT,
            MATCH_STANDARD,
            MATCH_SERVERS,
            MATCH_TIKTOK,
            MATCH_DISCOUNT_70,
            MATCH_DISCOUNT
    ));

    /**
     * Pending uri state, written by hasPendingRoute through setPendingUri and taken by
     * handleDeepLink. All three fields are read and written under the handledIds lock.
     * pendingConsume marks a uri stored for one-time use, which clearPending drops on pause.
     */
    private volatile Uri pendingUri = null;
    private volatile Long pendingUriId = null;
    private volatile boolean pendingConsume = false;

    /**
     * Ids of boot intents that were routed, capped at 10 by addIdBounded; this list also serves as
     * the lock for the pending fields.
     */
    private final List<Long> handledIds = new CopyOnWriteArrayList<>();
    /**
     * Ids accepted by claimIntent, so a second dispatch carrying the same boot id is refused.
     */
    private final List<Long> claimedIds = new CopyOnWriteArrayList<>();

    /**
     * Filled once in the static block; a uri that matches none of the patterns yields NO_MATCH.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Id of the last intent seen by onIntentDispatched, used to ignore a repeated dispatch of the
     * same id; it starts at 0.
     */
    private volatile long lastIntentId;

    /**
     * Created with the main-thread handler, a 500 ms timeout and this router as consumer. Its
     * pending intent is where handleDeepLink and resolveUri look for the boot bundle.
     */
    private final IntentTimeoutTask intentDebouncer;

    private DeepLinkRouter() {
        this.intentDebouncer = IntentTimeoutTask.create(new Handler(Looper.getMainLooper()), 500L, this);
    }

    static {
        // Both initView paths map to MATCH_INIT, and discountView shares MATCH_DISCOUNT with
        // discount_view_general, so each pair opens the same page.
        URI_MATCHER.addURI(HOST, APP_PATH + "/subscribe/initView1", MATCH_INIT);
        URI_MATCHER.addURI(HOST, APP_PATH + "/subscribe/initView", MATCH_INIT);
        URI_MATCHER.addURI(HOST, APP_PATH + "/subscribe/standard", MATCH_STANDARD);
        URI_MATCHER.addURI(HOST, APP_PATH + "/subscribe/linesView", MATCH_SERVERS);
        URI_MATCHER.addURI(HOST, APP_PATH + "/subscribe/tiktokView", MATCH_TIKTOK);
        URI_MATCHER.addURI(HOST, APP_PATH + "/subscribe/discountView", MATCH_DISCOUNT);
        URI_MATCHER.addURI(HOST, APP_PATH + "/subscribe/discount_view_70off", MATCH_DISCOUNT_70);
        URI_MATCHER.addURI(HOST, APP_PATH + "/subscribe/discount_view_general", MATCH_DISCOUNT);

        URI_MATCHER.addURI(HOST, APP_PATH + "/feature/promotion", MATCH_PROMOTION);
        URI_MATCHER.addURI(HOST, APP_PATH + "/feature/redeem", MATCH_REDEEM);
    }



    private void markHandled(Long uriId) {
        synchronized (handledIds) {
            addIdBounded(handledIds, uriId);
        }
    }

    /**
     * Returns true when the boot intent should be processed. A null pair or a null id passes, and
     * an intent flagged as direct data is refused. Otherwise only the first call for a given id
     * passes: ids 7 and then 7 again give true and then false.
     */
    private boolean claimIntent(Pair<Long, Intent> pair) {
        if(pair == null || pair.first == null) {
            return true;
        }

        if(isDirectData(pair.second)) {
            return false;
        }

        // Locks on the router so that the contains check and the add happen as one step when two
        // dispatches race.
        synchronized(this) {
            if (!claimedIds.contains(pair.first)) {
                claimedIds.add(pair.first);
                return true;
            }
        }

        return false;
    }

    /**
     * Used by hasPendingRoute. It returns true for init, standard, servers, both discount codes
     * and redeem. Every other code, including NO_MATCH, gives false, even where routeWithCampaign
     * would still launch a page.
     */
    private static boolean isConsumableUri(@NonNull Uri uri) {
        Uri normalizedUri = normalizeUri(uri);

        int matchCode = URI_MATCHER.match(normalizedUri);

        return matchCode == MATCH_INIT || matchCode == MATCH_STANDARD || matchCode == MATCH_SERVERS ||
               matchCode == MATCH_DISCOUNT_70 || matchCode == MATCH_DISCOUNT || matchCode == MATCH_REDEEM;
    }

    /**
     * Default entry point: no campaign data, and VIP users skip premium routes.
     */
    public static boolean route(@NonNull FragmentActivity activity, @NonNull Uri uri, int enterType) {
        return routeWithCampaign(activity, uri, enterType, null, true);
    }

    /**
     * Normalizes and matches the uri, then launches the page for its code. It returns false only
     * when the activity is finishing or destroyed or when a redeem link cannot be shown. Codes
     * without a case, NO_MATCH included, reach the default branch and return true, so callers
     * treat them as consumed.
     */
    public static boolean routeWithCampaign(@NonNull FragmentActivity activity, @NonNull Uri originalUri, int enterType, String campaignData, boolean excludePremiumRoutes) {
        Uri uri = normalizeUri(originalUri);

        if (activity.isDestroyed() || activity.isFinishing()) {
            return false;
        }

        int matchCode = URI_MATCHER.match(uri);

        // Premium pages are skipped for VIP users but reported as done, so the link still counts
        // as consumed and its id gets recorded.
        if(excludePremiumRoutes && UserManager.getInstance().isVip() && PREMIUM_ROUTE_CODES.contains(matchCode)) {
            return true;
        }

        switch (matchCode) {
            case MATCH_INIT:
                PageRouter.launchContainerWithData(activity, "init", enterType, campaignData);
                break;
            case MATCH_STANDARD:
                PageRouter.launchContainerWithData(activity, "standard", enterType, campaignData);
                break;
            case MATCH_SERVERS:
                PageRouter.launchContainerWithData(activity, "servers", enterType, campaignData);
                break;
            case MATCH_DISCOUNT_70:
                PageRouter.launchContainerWithData(activity, "discount70", enterType, campaignData);
                break;
            case MATCH_DISCOUNT:
                PageRouter.launchContainerWithData(activity, "discount", enterType, campaignData);
                break;
            case MATCH_PROMOTION:
                // An activity that is a LoadingController launches the promotion page through its
                // loading flow; any other activity uses the plain internal launch.
                if(activity instanceof LoadingController) {
                    TurboLinkActivity.launchWithLoading(activity, (LoadingController) activity, false);
                } else {
                    TurboLinkActivity.launchInternal(activity, false);
                }
                break;
            case MATCH_REDEEM: {
                // gift_code is null when the query lacks it, and that value is passed to
                // showPrefillNav unchanged.
                String code = uri.getQueryParameter("gift_code");
                // Redeem needs a MainActivity that is at least CREATED and a true result from
                // showPrefillNav. Any false here makes routeUriWithLaunch return early, so nothing
                // is recorded as handled.
                if (!(activity instanceof MainActivity)) {
                    return false;
                }

                if (!activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    return false;
                }

                if(!((MainActivity)activity).showPrefillNav(code)) {
                    return false;
                }
                break;
            }
            default:
                break;
        }

        return true;
    }


    private void setPending(Uri uri, Long uriId) {
        setPendingUri(uri, uriId, false);
    }

    /**
     * Writes all three fields under the handledIds lock, so readers holding the same lock see uri,
     * id and flag from one call.
     */
    private void setPendingUri(Uri uri, Long uriId, boolean disposable) {
        synchronized(handledIds) {
            pendingUri = uri;
            pendingUriId = uriId;
            pendingConsume = disposable;
        }
    }

    /**
     * Packs an intent and its id into the layout that getBootBundle and getBootPair read. A null
     * intent is stored as is, and getBootPair later returns null for it.
     */
    public static Bundle wrapBootBundle(@Nullable Intent intent, long intentId) {
        Bundle bootBundle = new Bundle();
        bootBundle.putParcelable(BOOT_DATA_KEY, intent);
        bootBundle.putLong(BOOT_DATA_ID_KEY, intentId);
        return bootBundle;
    }

    /**
     * Locked wrapper, because takePending must run while handledIds is held.
     */
    private Uri takePendingUri() {
        synchronized(handledIds) {
            return takePending();
        }
    }

    /**
     * Runs after a successful route. It always clears the pending uri and id and tries to record
     * expectedUriId as handled. It returns targetUri only when the id was newly recorded and no
     * one-time flag was set. routeUriWithLaunch ignores the return value and relies on the side
     * effects.
     */
    private Uri takePendingIfMatching(Uri targetUri, Long expectedUriId) {
        synchronized(handledIds) {
            pendingUri = null;
            pendingUriId = null;

            if (!addIdBounded(handledIds, expectedUriId)) {
                targetUri = null;
            }

            if(pendingConsume) {
                pendingConsume = false;
                return null;
            }

            return targetUri;
        }
    }

    /**
     * Caller must hold the handledIds lock. Clears all pending fields and returns the uri only if
     * its id is newly recorded. For example, uri u with id 5 not yet handled returns u and adds 5.
     * A null, non-positive or already handled id returns null, and the uri is lost.
     */
    private Uri takePending() {
        Uri uri = pendingUri;
        Long uriId = pendingUriId;
        pendingUri = null;
        pendingUriId = null;
        pendingConsume = false;

        if (!addIdBounded(handledIds, uriId)) {
            return null;
        }

        return uri;
    }

    /**
     * Builds a fresh intent that carries the boot intent's data plus the boot bundle, which
     * getBootBundle reads directly. BOOT_EXTRA_KEY copies whether the boot intent was itself
     * direct data.
     */
    public static Intent toDirectIntent(@Nullable Intent bootIntent, long intentId, boolean fromStartup) {
        Bundle bootBundle = wrapBootBundle(bootIntent, intentId);
        return new Intent()
            .setData(bootIntent == null ? null : bootIntent.getData())
            .putExtra(IS_DIRECT_DATA_KEY, true)
            .putExtra(IS_STARTUP_KEY, fromStartup)
            .putExtra(BaseApp.BOOT_EXTRA_KEY, isDirectData(bootIntent))
            .putExtra(DIRECT_BOOT_DATA_KEY, bootBundle);
    }

    /**
     * Maps all-app links and smartlink paths onto APP_PATH and forces the canonical host, so one
     * set of patterns covers every variant. For example, the path /smartlink/subscribe/standard on
     * any host becomes /app/subscribe/standard on HOST, with the query kept.
     */
    private static Uri normalizeUri(@NonNull Uri originalUri) {
        if(AllAppLinks.isAllAppLink(originalUri)) {
            String path = originalUri.getPath().replaceFirst("/allapp", APP_PATH);
            return originalUri.buildUpon()
                    .authority(HOST)
                    .path(path)
                    .build();
        }

        if(isSmartlinkUri(originalUri)) {
            String path = originalUri.getPath().replaceFirst(SMARTLINK_PATH, APP_PATH);
            return originalUri.buildUpon()
                    .authority(HOST)
                    .path(path)
                    .build();
        }

        // Any other uri keeps its scheme, path and query but gets the canonical host.
        if(!TextUtils.equals(HOST, originalUri.getAuthority())) {
            originalUri = originalUri.buildUpon().authority(HOST).build();
        }

        return originalUri;
    }

    /**
     * Appends an id unless it is null, zero or negative, or already present, and reports whether
     * it was added. At 10 entries index 0 is removed first, so the list keeps the 10 most recent
     * ids: with ids 1 to 10 stored, adding 11 drops 1.
     */
    private boolean addIdBounded(List<Long> list, Long targetId) {
        if(targetId == null || targetId <= 0 || list.contains(targetId)) {
            return false;
        }

        if(list.size() >= 10) {
            list.remove(0);
        }

        list.add(targetId);
        return true;
    }

    /**
     * Called from onPause. A one-time uri stored by hasPendingRoute(true) that has not been taken
     * yet is cleared, and its id is recorded as handled.
     */
    private void clearPending() {
        synchronized(handledIds) {
            if(pendingConsume) {
                takePending();
            }
        }
    }

    /**
     * API 33 added the typed getParcelable; older releases use the untyped call with a cast.
     */
    private @Nullable Intent getBootIntent(@NonNull Bundle bootBundle) {
        if (Build.VERSION.SDK_INT >= 33) {
            return bootBundle.getParcelable(BOOT_DATA_KEY, Intent.class);
        }

        return (Intent) bootBundle.getParcelable(BOOT_DATA_KEY);
    }

    /**
     * Returns -1 when the bundle has no id. addIdBounded and isNewStartup treat non-positive ids
     * as absent.
     */
    private Long getBootId(@NonNull Bundle bootBundle) {
        return bootBundle.getLong(BOOT_DATA_ID_KEY, -1L);
    }

    /**
     * Returns null when there is no bundle or no stored intent; otherwise the pair may carry the
     * id -1.
     */
    private @Nullable Pair<Long, Intent> getBootPair(@Nullable Intent parentIntent) {
        Bundle bootBundle = getBootBundle(parentIntent);
        if(bootBundle == null) {
            return null;
        }

        Intent intent = getBootIntent(bootBundle);
        if(intent == null) {
            return null;
        }

        Long intentId = getBootId(bootBundle);
        return new Pair<>(intentId, intent);
    }

    /**
     * Intents built by toDirectIntent carry the bundle as an extra; all others are read through
     * AppUtils.getStartArgs.
     */
    private Bundle getBootBundle(@Nullable Intent parentIntent) {
        if(parentIntent == null) {
            return null;
        }

        if(parentIntent.getBooleanExtra(DeepLinkRouter.IS_DIRECT_DATA_KEY, false)) {
            return parentIntent.getBundleExtra(DIRECT_BOOT_DATA_KEY);
        }

        return AppUtils.getStartArgs(parentIntent);
    }

    private Uri peekPendingUri() {
        synchronized (handledIds) {
            return pendingUri;
        }
    }

    /**
     * Picks the same source as handleDeepLink without consuming anything: it only peeks at the
     * pending uri. The order is the data of a new boot intent, then a buffered AllAppLinks pair,
     * then the pending or attribution uri. It returns the uri with its id, which is null for
     * pending and attribution uris, or null when no source has a uri.
     */
    private @Nullable Pair<Long, Uri> resolveUri() {
        Uri observedUri = peekPendingUri();
        Pair<Long, Intent> bootPair = getBootPair(intentDebouncer.getPendingIntent());
        Uri targetUri = null;
        Long targetId = null;

        // Attribution is consulted only when the boot intent brings no data and no uri is pending.
        // Otherwise the boot data counts only if isNewStartup accepts the boot intent.
        if((bootPair == null || bootPair.second == null || bootPair.second.getData() == null)
                && (observedUri == null && InstallAttribution.getInstance().isEnabled())) {
            Uri feedbackUri = getConfigUri();
            if(feedbackUri != null) {
                observedUri = feedbackUri;
            }
        } else if(isNewStartup(bootPair)) {
            if(bootPair.second != null) {
                targetId = bootPair.first;
                targetUri = bootPair.second.getData();
            }
        }

        // When AllAppLinks asks to skip the boot uri, the pair is returned as is, and the buffered
        // and pending fallbacks are not tried.
        if(AllAppLinks.shouldSkipUri(targetUri)) {
            return new Pair(targetId, targetUri);
        }

        if(targetUri == null) {
            Pair<Long, Uri> buffered = AllAppLinks.getPendingUri();
            if(buffered != null && buffered.first != null && buffered.second != null) {
                return buffered;
            }
        }

        if(targetUri == null && observedUri != null) {
            return new Pair(targetId, observedUri);
        }

        if(targetUri == null) {
            return null;
        }

        return new Pair(targetId, targetUri);
    }

    /**
     * Turns the attribution value into a uri. A value containing a scheme separator is parsed
     * whole. Anything else becomes an https path on HOST, so app/feature/redeem turns into the
     * path /app/feature/redeem.
     */
    @Nullable
    private Uri getConfigUri() {
        String feedbackValue = InstallAttribution.getInstance().getDeviceId2();
        if(TextUtils.isEmpty(feedbackValue)) {
            return null;
        }

        if(feedbackValue.contains("://")) {
            try{
                Uri parsedUri = Uri.parse(feedbackValue);
                if(parsedUri != null) {
                    return parsedUri;
                }
            } catch (Throwable th) {
                // A parse failure is logged, and the value is then treated as a path.
                AnalyticsLogger.getInstance().recordException2(th);
            }
        }

        String normalizedValue = feedbackValue;
        if(!normalizedValue.startsWith("/")) {
            normalizedValue = "/" + normalizedValue;
        }

        return Uri.parse("https://" + HOST + normalizedValue);
    }

    /**
     * Used for buffered AllAppLinks pairs; these never come from attribution.
     */
    private void routeAndCache(@NonNull FragmentActivity activity, @NonNull Uri uri, Long uriId) {
        routeUriWithLaunch(activity, uri, uriId, false);
    }
    /**
     * enterType is 12 for an all-app link or for the pair AllAppLinks has buffered under this id,
     * and 13 otherwise. When the route fails nothing is recorded, so the same link can be tried
     * again. On success the id is recorded, attribution is stopped for attribution uris, and with
     * 12 the AllAppLinks buffer is cleared.
     */
    private void routeUriWithLaunch(@NonNull FragmentActivity activity, @NonNull Uri uri, Long uriId, boolean fromFeedback) {
        int enterType = !AllAppLinks.isAllAppLink(uri) && !AllAppLinks.matchesPendingUri(uriId)
                    ? 13 : 12;

        if(!route(activity, uri, enterType)) {
            return;
        }

        // A null id, as pending and attribution uris have, records nothing.
        if(uriId != null) {
            takePendingIfMatching(uri, uriId);
        }

        if(fromFeedback) {
            InstallAttribution.getInstance().stop();
        }

        if(enterType == 12) {
            AllAppLinks.clearPendingUri(uriId, uri);
        }
    }

    private boolean hasPending() {
        synchronized(handledIds) {
            return pendingUri != null && pendingUriId != null;
        }
    }

    /**
     * Checks the BaseApp boot flag; a null intent counts as not direct.
     */
    private static boolean isDirectData(@Nullable Intent intent) {
        return intent != null && intent.getBooleanExtra(BaseApp.BOOT_EXTRA_KEY, false);
    }

    /**
     * True when the caller's predicate returns false or the ad timer scene is in progress.
     * handleDeepLink then returns before taking anything, so every source stays in place for a
     * later call.
     */
    private boolean shouldSkip(Supplier<Boolean> predicate) {
        return (predicate != null && !predicate.get()) ||
               AdController.getInstance().getSceneManager().getTimerScene().getTimer().isInProgress();
    }

    /**
     * A missing or empty path is never a smartlink.
     */
    private static boolean isSmartlinkUri(@NonNull Uri uri) {
        String uriPath = uri.getPath();
        return !TextUtils.isEmpty(uriPath) && uriPath.startsWith(SMARTLINK_PATH);
    }

    /**
     * Accepts a boot intent that is not direct data and whose id is missing, non-positive or not
     * yet handled. The -1 from a bundle without an id therefore passes every time.
     */
    private boolean isNewStartup(@Nullable Pair<Long, Intent> bootPair) {
        if(bootPair == null) {
            return false;
        }

        if(isDirectData(bootPair.second)) {
            return false;
        }

        if(bootPair.first ==  null || bootPair.first <= 0) {
            return true;
        }

        synchronized(handledIds) {
            return !handledIds.contains(bootPair.first);
        }
    }
    private boolean isHandled(@Nullable Long value) {
        if(value == null || value <= 0) {
            return false;
        }

        synchronized(handledIds) {
            return handledIds.contains(value);
        }
    }

    private boolean isPairHandled(@Nullable Pair<Long, Intent> bootPair) {
        if(bootPair == null) {
            return false;
        }

        return isHandled(bootPair.first);
    }

    /**
     * Main routing entry, called from an activity. Unless shouldSkip holds, it takes the pending
     * uri, chooses a source in the same order as resolveUri and routes it. A buffered AllAppLinks
     * pair beats the pending and attribution uris but not a new boot intent's data. Exceptions are
     * logged, not thrown.
     */
    public void handleDeepLink(FragmentActivity activity, Supplier<Boolean> predicate) {
        activity.getLifecycle();
        if(shouldSkip(predicate)) {
            return;
        }

        try {
            // Taking the pending uri clears it even if routing fails later; a uri stored with a
            // null or already handled id comes back as null.
            Uri observedUri = takePendingUri();
            Pair<Long, Intent> bootPair = getBootPair(intentDebouncer.getPendingIntent());
            Uri targetUri = null;
            Long targetId = null;
            boolean fromFeedback = false;
            if((bootPair == null || bootPair.second == null || bootPair.second.getData() == null)
                    && (observedUri == null && InstallAttribution.getInstance().isEnabled())) {
                Uri feedbackUri = getConfigUri();
                if(feedbackUri != null) {
                    // Marks an attribution uri, so routeUriWithLaunch stops attribution once the
                    // route succeeds.
                    fromFeedback = true;
                    observedUri = feedbackUri;
                }
            } else if(isNewStartup(bootPair)) {
                if(bootPair.second != null) {
                    targetId = bootPair.first;
                    targetUri = bootPair.second.getData();
                }
            }

            if(targetUri == null) {
                Pair<Long, Uri> buffered = AllAppLinks.getPendingUri();
                if(buffered != null && buffered.first != null && buffered.second != null) {
                    routeAndCache(activity, buffered.second, buffered.first);
                    return;
                }
            }

            // Data from a boot intent takes precedence over the pending or attribution uri.
            if(targetUri != null) {
                observedUri = targetUri;
            }

            if(observedUri == null) {
                return;
            }

            routeUriWithLaunch(activity, observedUri, targetId, fromFeedback);
        } catch (Throwable throwable) {
            AnalyticsLogger.getInstance().recordException2(throwable);
        }
    }

    @Override
    public void onIntentDispatched(@Nullable Intent intent, long intentId, boolean timeout) {
        if(intent == null) {
            return;
        }

        // The ids are longs, so this skips a repeat of the previous id.
        if(Math.abs(lastIntentId - intentId) < 0.1) {
            return;
        }

        lastIntentId = intentId;

        if(isDirectData(intent)) {
            return;
        }

        if(intent.getBooleanExtra(IS_STARTUP_KEY, false)) {
            Pair<Long, Intent> bootPair = getBootPair(intent);
            if(!claimIntent(bootPair)) {
                return;
            }

            Intent routeIntent = intent;
            if(bootPair != null && bootPair.second != null) {
                routeIntent = bootPair.second;
            }

            AllAppLinks.onIntentReceived(routeIntent);
            AllAppLinks.onIntentConsumed(routeIntent);
            return;
        }

        // Direct-data intents without the startup flag are left for handleDeepLink, which reads
        // them through the debouncer.
        if(intent.getBooleanExtra(IS_DIRECT_DATA_KEY, false)) {
            return;
        }

        Pair<Long, Intent> bootPair = getBootPair(intent);
        if(!claimIntent(bootPair)) {
            return;
        }

        Intent routeIntent = intent;
        if(bootPair != null && bootPair.second != null) {
            routeIntent = bootPair.second;
        }

        AllAppLinks.onIntentConsumed(routeIntent);
    }

    @Override
    public void handleIntent(Intent intent) {
        intentDebouncer.replaceIntent(intent);
    }

    /**
     * Reports whether resolveUri finds a link worth routing. A link that AllAppLinks wants skipped
     * counts as pending. With processNow that link is also reported to AllAppLinks and stored as a
     * pending uri with the one-time flag set. Any other link counts only if isConsumableUri
     * accepts it.
     */
    public boolean hasPendingRoute(boolean processNow) {
        Pair<Long, Uri> routeMeta = resolveUri();
        if(routeMeta != null) {
            if(routeMeta.second != null) {
                if(AllAppLinks.shouldSkipUri(routeMeta.second)) {
                    if (processNow) {
                        AllAppLinks.onUriResolved(routeMeta.second, routeMeta.first);
                        setPendingUri(routeMeta.second, routeMeta.first, true);
                    }

                    return true;
                }

                return isConsumableUri(routeMeta.second);
            }
        }

        return false;
    }

    /**
     * Lifecycle hooks that feed the debouncer. The creating intent goes in through updateIntent,
     * and later intents go in through replaceIntent.
     */
    public void onCreate(ComponentActivity activity, Intent intent) {
        intentDebouncer.updateIntent(intent);
    }

    public void onNewIntent(ComponentActivity activity, Intent intent) {
        intentDebouncer.replaceIntent(intent);
    }

    public void onPause(ComponentActivity activity, Intent intent) {
        clearPending();
    }

    /**
     * Starting the activity schedules the debouncer's dispatch.
     */
    public void onStart(ComponentActivity activity) {
        intentDebouncer.schedule();
    }

    public void onWindowFocusChanged(ComponentActivity activity, boolean hasFocus) {
        intentDebouncer.onWindowFocusChanged(hasFocus);
    }
}
