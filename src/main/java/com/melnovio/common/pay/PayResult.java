/*
 * Carries a purchase's raw JSON text and its signature as a plain API model with public fields.
 */
package com.melnovio.common.pay;

import model.ApiModel;

public class PayResult implements ApiModel {

    public String originalJson;

    public String signature;

    public PayResult(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }
}
