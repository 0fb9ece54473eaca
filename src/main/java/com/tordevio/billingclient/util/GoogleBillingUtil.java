/*
 * Wraps a single Google Play BillingClient, kept in static fields behind one shared instance, and
 * fans each client callback out to every registered BillingCallbacks. build or
 * rebuildBillingClient creates the client and starts its asynchronous connection. Setup results,
 * SKU detail queries, purchase updates and user-choice details then reach listeners through
 * onConnectionChanged, onSkuDetails, handlePurchase, onResult and onPurchaseFailed.
 * querySubsDetails fills skuDetailsMap, which purchaseSubs needs before it can launch a flow, so
 * details must be queried first.
 */
package com.tordevio.billingclient.util;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Google Play Billing 工具类：一个 BillingClient，回调分发给注册的 {@link BillingCallbacks}。
 */
public class GoogleBillingUtil {

    /**
     * Passed to onPurchaseFailed to say which step failed: the connection setup, the SKU detail
     * query or a purchase.
     */
    public enum GoogleBillingListenerTag {
        SETUP, QUERY, PURCHASE
    }

    /**
     * Default to empty arrays, so a details query made before setSkus asks for an empty SKU list.
     */
    private static String[] inAppSkus = new String[0];
    private static String[] subsSkus = new String[0];

    /**
     * Static, so the client and its mode outlive any one caller; userChoiceEnabled records the
     * mode the current client was built with, which rebuildBillingClient compares against.
     */
    private static BillingClient.Builder builder;
    private static BillingClient billingClient;
    private static boolean userChoiceEnabled;

    private static final GoogleBillingUtil instance = new GoogleBillingUtil();

    /**
     * Copy-on-write, so a listener can add or remove listeners while a callback loop runs; each
     * loop walks the list as it was when the loop began.
     */
    private final List<BillingCallbacks> listeners = new CopyOnWriteArrayList<>();
    /**
     * Filled by querySubsDetails in the client's callback and read by purchaseSubs, hence the
     * synchronized blocks around every access.
     */
    private final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Volatile because it is written in the config callback and read from whatever thread calls
     * getBillingConfig.
     */
    private volatile BillingConfig billingConfig;

    private GoogleBillingUtil() {
    }

    public static GoogleBillingUtil getInstance() {
        return instance;
    }

    /**
     * A null array keeps the ids set before.
     */
    public static void setSkus(@Nullable String[] inAppSKUS, @Nullable String[] subsSKUS) {
        if (inAppSKUS != null) {
            // Copied, so later changes to the caller's array don't change the ids queried.
            inAppSkus = Arrays.copyOf(inAppSKUS, inAppSKUS.length);
        }
        if (subsSKUS != null) {
            subsSkus = Arrays.copyOf(subsSKUS, subsSKUS.length);
        }
    }

    public GoogleBillingUtil build(Context context) {
        // A new client keeps the user-choice mode of the last one built, false if none was built
        // before. The connection starts asynchronously, so isReady can still be false right after
        // this returns.
        if (billingClient == null) {
            createClient(context, userChoiceEnabled);
        }
        if (!billingClient.isReady()) {
            startConnection();
        }
        return this;
    }

    /**
     * Builds a new client when the user-choice mode changes or the client is not ready; true means
     * a new connection is being set up.
     */
    public boolean rebuildBillingClient(Activity activity, boolean enableUserChoice) {
        // Nothing is done only when a ready client already uses the wanted mode; e.g. a ready
        // client with user choice off and enableUserChoice true is torn down and rebuilt.
        if (billingClient != null && billingClient.isReady() && userChoiceEnabled == enableUserChoice) {
            return false;
        }
        if (billingClient != null) {
            // The old connection is ended before its client is replaced.
            billingClient.endConnection();
        }
        createClient(activity, enableUserChoice);
        startConnection();
        return true;
    }

    public void reconnect(Activity activity) {
        build(activity);
    }

    private void createClient(Context context, boolean enableUserChoice) {
        userChoiceEnabled = enableUserChoice;
        builder = BillingClient.newBuilder(context)
                .setListener(this::onPurchasesUpdated)
                .enablePendingPurchases();
        if (enableUserChoice) {
            // User-choice details go to every listener's onResult together with the current
            // readiness.
            builder.enableUserChoiceBilling(details -> {
                for (BillingCallbacks listener : listeners) {
                    listener.onResult(details, isReady());
                }
            });
        }
        billingClient = builder.build();
    }

    private void startConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Each listener first hears the connection state, then on a non-OK code also a
                // SETUP failure with the response code and debug message; readiness is passed as
                // false there.
                boolean ok = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                for (BillingCallbacks listener : listeners) {
                    listener.onConnectionChanged(ok);
                    if (!ok) {
                        listener.onPurchaseFailed(GoogleBillingListenerTag.SETUP, billingResult.getResponseCode(), billingResult.getDebugMessage(), false);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnect happens here; build or reconnect has to be called again to start a
                // new connection.
                for (BillingCallbacks listener : listeners) {
                    listener.onDisconnected();
                }
            }
        });
    }

    public boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }

    @Nullable
    public BillingClient getBillingClient() {
        return billingClient;
    }

    @Nullable
    public BillingConfig getBillingConfig() {
        return billingConfig;
    }

    public void addListener(Activity activity, BillingCallbacks listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(BillingCallbacks listener) {
        listeners.remove(listener);
    }

    public void queryBillingConfig(BillingConfigResponseListener listener) {
        if (!isReady()) {
            // When not connected, the listener is answered at once with SERVICE_DISCONNECTED and a
            // null config, without calling the client.
            listener.onBillingConfigResponse(BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED).build(), null);
            return;
        }
        billingClient.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(), (result, config) -> {
            // Only a non-null config replaces the cached one, so a failed query leaves the last
            // good config in getBillingConfig.
            if (config != null) {
                billingConfig = config;
            }
            listener.onBillingConfigResponse(result, config);
        });
    }

    public void checkAlternativeBillingOnlyAvailable(AlternativeBillingOnlyAvailabilityListener listener) {
        if (!isReady()) {
            listener.onAlternativeBillingOnlyAvailabilityResponse(BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED).build());
            return;
        }
        billingClient.isAlternativeBillingOnlyAvailableAsync(listener);
    }

    public BillingResult showAlternativeBillingOnlyInformationDialog(Activity activity, AlternativeBillingOnlyInformationDialogListener listener) {
        // Unlike the query methods there is no readiness check here; billingClient must already
        // exist, so build has to have run.
        return billingClient.showAlternativeBillingOnlyInformationDialog(activity, listener);
    }

    public void createAlternativeBillingOnlyReportingDetails(AlternativeBillingOnlyReportingDetailsListener listener) {
        billingClient.createAlternativeBillingOnlyReportingDetailsAsync(listener);
    }

    public void querySubsDetails(Activity activity) {
        // build may only start the connection, so a query made on a cold client can come back with
        // a non-OK code and take the failure path.
        build(activity);
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Arrays.asList(subsSkus))
                .setType(BillingClient.SkuType.SUBS)
                .build();
        billingClient.querySkuDetailsAsync(params, (result, list) -> {
            // A non-OK code or a null list reports a QUERY failure to every listener and stores
            // nothing.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null) {
                for (BillingCallbacks listener : listeners) {
                    listener.onPurchaseFailed(GoogleBillingListenerTag.QUERY, result.getResponseCode(), result.getDebugMessage(), isReady());
                }
                return;
            }
            synchronized (skuDetailsMap) {
                for (SkuDetails details : list) {
                    // Keyed by SKU id; a later query for the same id replaces its entry.
                    skuDetailsMap.put(details.getSku(), details);
                }
            }
            for (BillingCallbacks listener : listeners) {
                listener.onSkuDetails(BillingClient.SkuType.SUBS, list, isReady());
            }
        });
    }

    /**
     * Waits up to 10 s for the active subscriptions; null when the client is not ready or the
     * query fails.
     */
    @Nullable
    public List<Purchase> queryPurchasesSubs(Activity activity) {
        build(activity);
        if (!isReady()) {
            return null;
        }
        // The callback sets the list only on OK, so any other code leaves null.
        AtomicReference<List<Purchase>> purchases = new AtomicReference<>(null);
        CountDownLatch latch = new CountDownLatch(1);
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.SUBS).build(),
                (result, list) -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        purchases.set(list);
                    }
                    latch.countDown();
                });
        try {
            // Blocks the calling thread until the callback counts down or 10 s pass; on timeout
            // the result stays null, and an interrupt is re-flagged on the thread before returning
            // whatever was set.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return purchases.get();
    }

    /**
     * Subscribes to skuId, whose details must have come from querySubsDetails; with an old
     * purchase token the old subscription is replaced.
     */
    public void purchaseSubs(Activity activity, String skuId, String userId, String oldSkuId,
                             String purchaseToken, String oldExternalTransactionId) {
        SkuDetails details;
        synchronized (skuDetailsMap) {
            details = skuDetailsMap.get(skuId);
        }
        if (details == null || !isReady()) {
            // A missing SKU is reported as ITEM_UNAVAILABLE even when the client is also not
            // ready; SERVICE_DISCONNECTED is used only when the details exist but the connection
            // isn't ready. The debug message is empty.
            int code = details == null ? BillingClient.BillingResponseCode.ITEM_UNAVAILABLE : BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
            for (BillingCallbacks listener : listeners) {
                listener.onPurchaseFailed(GoogleBillingListenerTag.PURCHASE, code, "", isReady());
            }
            return;
        }
        BillingFlowParams.Builder params = BillingFlowParams.newBuilder()
                .setSkuDetails(details)
                .setObfuscatedAccountId(userId);
        // A null or empty token starts a plain new subscription; otherwise the token is passed as
        // the old purchase token to replace.
        if (purchaseToken != null && !purchaseToken.isEmpty()) {
            params.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(purchaseToken)
                    .build());
        }
        billingClient.launchBillingFlow(activity, params.build());
    }

    private void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            // The purchases are copied before the loop, and each purchase goes to every listener
            // in turn.
            for (Purchase purchase : new ArrayList<>(purchases)) {
                for (BillingCallbacks listener : listeners) {
                    listener.handlePurchase(purchase, isReady());
                }
            }
            return;
        }
        // Any non-OK code, user cancellation included, and an OK with a null list are reported as
        // PURCHASE failures.
        for (BillingCallbacks listener : listeners) {
            listener.onPurchaseFailed(GoogleBillingListenerTag.PURCHASE, result.getResponseCode(), result.getDebugMessage(), isReady());
        }
    }
}
