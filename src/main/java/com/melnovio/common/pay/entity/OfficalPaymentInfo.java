package com.melnovio.common.pay.entity;

import com.melnovio.common.api.base.BaseResponse;

/**
 * The answer of /app/links: the official pages, among them the payment page.
 */
public class OfficalPaymentInfo extends BaseResponse {
    private LinkInfo links;

    public LinkInfo getLinks() {
        return links;
    }
}
