/*
 * Base listener for billing events whose callbacks all do nothing by default, so a subclass
 * overrides only the events it needs. handlePurchase answers true and canConsume answers false
 * unless overridden. A string key set with setKey lets a caller tag a listener and later pick it
 * out with matchesKey.
 */
package com.tordevio.billingclient.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.UserChoiceDetails;

import java.util.List;

/**
 * 回调接口
 */
public class BillingCallbacks {
    private String key=null;

    public String getKey() {
        return key;
    }
    /**
     * Calls equals on the stored key, so setKey must have given it a non-null value before this is
     * used.
     */
    public boolean matchesKey(String key) {
        return this.key.equals(key);
    }

    public void setKey(String key) {
        this.key = key;
    }


    public void onConnectionChanged(boolean connectionStatus) {
    }
    public void onDisconnected() {
    }

    public void onBillingSetup(@NonNull String result, boolean connectionStatus) {
    }

    public void onPurchaseCompleted(@NonNull GoogleBillingUtil.GoogleBillingListenerTag tab, int responseCode, String debugMessage, boolean connectionStatus) {
    }

    public void onPurchaseFailed(@NonNull GoogleBillingUtil.GoogleBillingListenerTag tab, int responseCode, String debugMessage, boolean connectionStatus) {
    }

    /**
     * By default every purchase is accepted by returning true; subclasses override this to decide
     * per purchase.
     */
    public boolean handlePurchase(@NonNull Purchase purchase, boolean connectionStatus) {

        return true;
    }

    public void onPurchaseHistory(@NonNull List<PurchaseHistoryRecord> list) {
    }

    public void onSkuDetails(@NonNull String status, @NonNull List<SkuDetails> skuDetailList, boolean connectionStatus) {
    }

    /**
     * By default this answers false for every SKU, so no purchase is reported as consumable unless
     * a subclass overrides it.
     */
    public boolean canConsume(@NonNull String nsku, @NonNull Purchase nPurchase, boolean connectionStatus) {
        return false;
    }

    public void onLoadingChanged(boolean loading) {
    }

    public void onBillingError(@Nullable BillingResult error) {
    }

    public void onResult(UserChoiceDetails result, boolean connectionStatus) {
    }
}
