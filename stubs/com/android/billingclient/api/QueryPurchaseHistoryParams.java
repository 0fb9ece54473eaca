// Stand-in for Google Play Billing (com.android.billingclient:billing 6.x, not served): a store with no products and no purchases; only a test's own call adds them.
package com.android.billingclient.api;

public final class QueryPurchaseHistoryParams {
    private String productType;

    public String getProductType() {
        return productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final QueryPurchaseHistoryParams params = new QueryPurchaseHistoryParams();

        public Builder setProductType(String productType) {
            params.productType = productType;
            return this;
        }

        public QueryPurchaseHistoryParams build() {
            return params;
        }
    }
}
