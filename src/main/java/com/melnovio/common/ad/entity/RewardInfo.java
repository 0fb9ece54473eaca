/*
 * Reward outcome payload: granted seconds, a period count, and whether this attempt rewarded.
 */
package com.melnovio.common.ad.entity;

import androidx.annotation.Keep;

import model.ApiModel;

@Keep
public class RewardInfo implements ApiModel {
    // 奖励时间(s)
    public int service_second;
    public int period_count;
    // 当次是否有奖励
    public boolean rewarded;
}
