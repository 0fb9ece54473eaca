/*
 * Response body that adds a list of orders to BaseResponse.
 */
package com.melnovio.common.pay.entity;

import com.melnovio.common.api.base.BaseResponse;

import java.util.List;

public class OrderListInfo extends BaseResponse {
    public List<OrderInfo> orders;
}
