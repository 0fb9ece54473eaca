/*
 * Read-only view of a store product: its id, its price as a string, whether it is a subscription,
 * and an intro-offer flag that may be null.
 */
package com.melnovio.common.pay;

import androidx.annotation.Nullable;

public interface Product {
    String getProductId();

    boolean isSubscription();

    @Nullable
    Boolean isIntroOffer();

    String getPrice();
}
