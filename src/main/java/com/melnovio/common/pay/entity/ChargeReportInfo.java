/*
 * Response carrying a user id, which defaults to 0, and an expiry string.
 */
package com.melnovio.common.pay.entity;

import com.melnovio.common.api.base.BaseResponse;

public class ChargeReportInfo extends BaseResponse {

    public int user_id = 0;
    public String expire_at;
}
