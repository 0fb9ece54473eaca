/*
 * Holds a line's key material and the key's expiry, and checks that expiry against the current
 * time.
 */
package com.melnovio.common.line.entity;

import java.io.Serializable;
import java.util.Date;

import model.ApiModel;

public class LineKeyInfo implements Serializable, ApiModel {
    public String secret;
    public String pub_key;

    /**
     * 线路的过期时间
     */
    public Long exp;

    /**
     * 判断线路key是否过期
     *
     * @return true 表示过期
     */
    public boolean isExp() {
        // Current time in whole seconds, so exp is read as epoch seconds.
        int now_time = (int)(new Date().getTime() / 1000);
        return now_time > exp;
    }
}
