// Stand-in for Google Play Billing (com.android.billingclient:billing 6.x, not served): a store with no products and no purchases; only a test's own call adds them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps products, purchases and the queued next purchase in static lists shared by every client
 * until clearStore, and each call answers its listener at once on the caller's thread, unlike the
 * library, which works through the Play service and answers later.
 */
public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static final List<Purchase> purchases = new ArrayList<>();
    private static final List<SkuDetails> products = new ArrayList<>();
    private static Purchase nextPurchase;

    /**
     * The store's products and the account's purchases: empty unless a test adds them.
     */
    public static synchronized void addProduct(SkuDetails details) {
        products.add(details);
    }

    public static synchronized void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    /**
     * The purchase the user completes in the next billing flow for its product.
     */
    public static synchronized void completeNextPurchase(Purchase purchase) {
        nextPurchase = purchase;
    }

    public static synchronized void clearStore() {
        products.clear();
        purchases.clear();
        nextPurchase = null;
    }

    private Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(Builder builder) {
        this.context = builder.context;
        this.purchasesUpdatedListener = builder.listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Reports OK at once without binding any service, so onBillingServiceDisconnected is never
     * called here.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Matches only the requested ids; the type in params is ignored, unlike the library, which
     * filters by it.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (SkuDetails details : products) {
                if (params.getSkusList().contains(details.getSku())) {
                    found.add(details);
                }
            }
        }
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> owned;
        synchronized (BillingClient.class) {
            owned = new ArrayList<>(purchases);
        }
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned);
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        try {
            synchronized (BillingClient.class) {
                for (Purchase purchase : purchases) {
                    records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
                }
            }
        } catch (JSONException e) {
            listener.onPurchaseHistoryResponse(result(BillingResponseCode.ERROR), null);
            return;
        }
        listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), records);
    }

    /**
     * Nobody pays here unless a test set the next purchase: a product the account already owns
     * answers ITEM_ALREADY_OWNED, any other the user's cancel.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown; the outcome depends only on the queued purchase and the
        // owned list.
        String sku = params.getSkuDetails().getSku();
        BillingResult result = result(BillingResponseCode.USER_CANCELED);
        List<Purchase> bought = null;
        synchronized (BillingClient.class) {
            if (nextPurchase != null && nextPurchase.getProducts().contains(sku)) {
                bought = new ArrayList<>();
                bought.add(nextPurchase);
                purchases.add(nextPurchase);
                nextPurchase = null;
                result = result(BillingResponseCode.OK);
            } else {
                for (Purchase purchase : purchases) {
                    if (purchase.getProducts().contains(sku)) {
                        result = result(BillingResponseCode.ITEM_ALREADY_OWNED);
                    }
                }
            }
        }
        purchasesUpdatedListener.onPurchasesUpdated(result, bought);
        return result;
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        JSONObject config = new JSONObject();
        try {
            // The country comes from the device locale, not the Play account as in the library.
            config.put("countryCode", Locale.getDefault().getCountry());
        } catch (JSONException ignored) {
        }
        listener.onBillingConfigResponse(result(BillingResponseCode.OK), new BillingConfig(config.toString()));
    }

    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener listener) {
        listener.onAlternativeBillingOnlyAvailabilityResponse(result(BillingResponseCode.BILLING_UNAVAILABLE));
    }

    public BillingResult showAlternativeBillingOnlyInformationDialog(Activity activity, AlternativeBillingOnlyInformationDialogListener listener) {
        BillingResult result = result(BillingResponseCode.BILLING_UNAVAILABLE);
        listener.onAlternativeBillingOnlyInformationDialogResponse(result);
        return result;
    }

    public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener listener) {
        listener.onAlternativeBillingOnlyTokenResponse(result(BillingResponseCode.BILLING_UNAVAILABLE), null);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public static final class Builder {
        private Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Ignored here, while the library's build() refuses to build without it.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder enableUserChoiceBilling(UserChoiceBillingListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(this);
        }
    }
}
