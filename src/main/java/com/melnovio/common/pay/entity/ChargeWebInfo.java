/*
 * Response wrapping a Data payload with a charge id and a URL string; data stays null until
 * assigned.
 */
package com.melnovio.common.pay.entity;

import androidx.annotation.Keep;

import com.melnovio.common.api.base.BaseResponse;

import model.ApiModel;

@Keep
public class ChargeWebInfo extends BaseResponse {
    public Data data;

    @Keep
    public static class Data implements ApiModel {
        public String id;
        public String url;
    }

}
