/*
 * Carries the current user's account state from a response: expiry, ad-free, trial and purchase
 * flags, region and invitation data, plus a connect mode read by the four isUse checks.
 */
package com.melnovio.common.user.entity;

import com.melnovio.common.api.base.BaseResponse;

/**
 * 当前用户的基础信息
 */

public class UserInfo extends BaseResponse {

    public String expire_at;    //到期时间
    /**
     * May hold either seconds or milliseconds; getExpireAtTimeOfMillis normalises it by digit
     * count.
     */
    public long expire_at_time;     //到期时间
    public String cc;
    public String phone;
    public boolean expired;      //用户是否过期
    public String nick;         //用户昵称
    public String ads_free_before;
    public boolean ads_free;
    public String email;
    public boolean email_verified;
    public boolean password_setup;
    public boolean is_pro_user;
    public int user_id;
    public int transocks_id;
    public boolean purchased;
    public boolean subscribed;
    public boolean free_trial;
    public int ads_remaining_days;
    public long ads_expire_at_time;
    public int remaining_seconds;
    public long created_at_time;
    public long renew_at_time;
    public String region;
    public String invitation_code;
    public boolean invited;
    public boolean is_device_login;
    public boolean is_video_ads_max;
    /**
     * Defaults to "ssw", so with no other value isUseWs is true and the other three checks are
     * false; a null value makes all four false.
     */
    private String connect_mode = "ssw";

    /**
     * Treats exactly ten digits as seconds and scales them to milliseconds, e.g. 1234567890
     * becomes 1234567890000; any other length, such as 0 or a 13-digit value, is returned
     * unchanged.
     */
    public long getExpireAtTimeOfMillis() {
        if (String.valueOf(expire_at_time)
                .length() == 10) {
            return expire_at_time * 1000;
        }
        return expire_at_time;
    }

    // 判断是否 GTS 模式
    public boolean isUseGts () {
        // Every mode check ignores case, so "GTS-ALL" also matches.
        return "gts-all".equalsIgnoreCase(connect_mode);
    }

//     判断是否 SS 模式
    public boolean isUseSs () {
        return "ss-all".equalsIgnoreCase(connect_mode);
    }

//     判断是否 WS 模式
    public boolean isUseWs () {
        // Also true in MPX mode, so a true isUseMpx always implies a true isUseWs.
        return"ssw".equalsIgnoreCase(connect_mode) || "ssw-mpx".equalsIgnoreCase(connect_mode); // 默认使用 WS 加速
    }

    // 判断是否使用 MPX 模式
    public boolean isUseMpx () {
        return "ssw-mpx".equalsIgnoreCase(connect_mode);
    }

    @Override
    public String toString() {
        return "UserInfo{" +
                "expire_at='" + expire_at + '\'' +
                ", expire_at_time=" + expire_at_time +
                ", expired=" + expired +
                ", nick='" + nick + '\'' +
                ", ads_free_before='" + ads_free_before + '\'' +
                ", ads_free=" + ads_free +
                ", email='" + email + '\'' +
                ", cc='" + cc + '\'' +
                ", phone='" + phone + '\'' +
                ", email_verified=" + email_verified +
                ", password_setup=" + password_setup +
                ", is_pro_user=" + is_pro_user +
                ", user_id=" + user_id +
                ", transocks_id=" + transocks_id +
                ", purchased=" + purchased +
                ", subscribed=" + subscribed +
                ", free_trial=" + free_trial +
                ", ads_remaining_days=" + ads_remaining_days +
                ", remaining_seconds=" + remaining_seconds +
                ", created_at_time=" + created_at_time +
                ", invitation_code='" + invitation_code + '\'' +
                ", invited=" + invited +
                ", is_device_login=" + is_device_login +
                ", connect_modes='" + connect_mode + '\'' +
                '}';
    }
}
