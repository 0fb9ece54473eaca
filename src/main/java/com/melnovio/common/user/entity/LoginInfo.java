/*
 * Holds a login response's user flags, contact fields, nested access token and expiry/creation
 * times, and decides from those times whether the current 24-hour cycle began under half an hour
 * ago.
 */
package com.melnovio.common.user.entity;

import com.melnovio.common.api.base.BaseResponse;

import model.ApiModel;

public class LoginInfo extends BaseResponse {

    public static class TokenInfo implements ApiModel {

        public String  token_type;
        public String  access_token;
        public Long    exp;

        public TokenInfo() {
        }

        @Override public String toString() {
            return "TokenInfo{" +
                    "token_type='" + token_type + '\'' +
                    ", access_token='" + access_token + '\'' +
                    ", exp=" + exp +
                    '}';
        }
    }

    public String    user_id;
    public String    nick;
    public boolean   ads_free;
    public String    ads_free_before;
    public String    email;
    public boolean   email_verified;
    public boolean   password_setup;
    public TokenInfo token;
    public boolean   is_trial;
    public long      expire_at_time;
    /**
     * Same unit as expire_at_time (seconds, since isOverHalfHour subtracts the two); read only by
     * isOverHalfHour and toString.
     */
    private long  created_at_time;




    /**
     * Example: creation one day before expiry, checked 20 minutes after creation: remainH = 23.67,
     * the span rounds to 1 day, totalH = (int)(1 - 0.986) = 0, and 24 - 23.67 = 0.33 < 0.5, so the
     * result is true.
     */
    public boolean isOverHalfHour() {
        long now = System.currentTimeMillis() / 1000;
        double remainH = (expire_at_time) - now;
        remainH = remainH / 60 / 60;
        // days elapsed since creation
        int totalH = (int) (Math.round((expire_at_time-created_at_time)/60/60/24.0) - remainH/24.0);
        if (totalH >= 1) {
            return false;
        }
        return (24.0 - remainH % 24.0) < 0.5;
    }



    @Override public String toString() {
        return "LoginInfo{" +
                "user_id='" + user_id + '\'' +
                ", nick='" + nick + '\'' +
                ", ads_free=" + ads_free +
                ", ads_free_before='" + ads_free_before + '\'' +
                ", email='" + email + '\'' +
                ", email_verified=" + email_verified +
                ", password_setup=" + password_setup +
                ", token=" + token +
                ", is_trial=" + is_trial +
                ", expire_at_time=" + expire_at_time +
                ", created_at_time=" + created_at_time +
                '}';
    }
}
