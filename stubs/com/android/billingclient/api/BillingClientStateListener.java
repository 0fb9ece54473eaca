// Stand-in for Google Play Billing (com.android.billingclient:billing 6.x, not served): a store with no products and no purchases; only a test's own call adds them.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
