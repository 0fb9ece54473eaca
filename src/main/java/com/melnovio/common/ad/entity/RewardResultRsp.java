/*
 * Reward call response; its data field holds the RewardInfo outcome and stays null if absent.
 */
package com.melnovio.common.ad.entity;

import androidx.annotation.Keep;

import com.melnovio.common.api.base.BaseResponse;

@Keep
public class RewardResultRsp extends BaseResponse {
    public RewardInfo data;
}
