/*
 * Response for a charge order's status: data holds the order id, a status string, two int wait
 * values and a boxed flag. The constants are the status strings to compare with data.status.
 */
package com.melnovio.common.pay.entity;

import androidx.annotation.Keep;

import com.melnovio.common.api.base.BaseResponse;

import model.ApiModel;

@Keep
public class ChargeOrderStatus extends BaseResponse {
    public static final String UNPAID = "unpaid";//未支付
    public static final String CREATED = "created";//已创建
    public static final String PROCESSING = "processing";//处理中
    public static final String COMPLETED = "completed";//成功
    public static final String CLOSED = "closed";

    public Data data;

    @Keep
    public static class Data implements ApiModel {
        public String id;
        public String status;

        public int wait_seconds;
        public int wait_loops;

        public Boolean password_setup_required;
    }
}
