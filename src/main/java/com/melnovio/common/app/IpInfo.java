/*
 * Response model for an IP lookup holding the address, country code and country name, with plain
 * getters and setters whose snake_case names follow the field names.
 */
package com.melnovio.common.app;

import androidx.annotation.NonNull;

import com.melnovio.common.api.base.BaseResponse;

import model.ApiModel;

public class IpInfo extends BaseResponse implements ApiModel {

    private String ip;
    private String country_code;
    private String country_name;

    public String getCountry_code() {
        return country_code;
    }

    public String getCountry_name() {
        return country_name;
    }

    public String getIp() {
        return ip;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public void setCountry_name(String country_name) {
        this.country_name = country_name;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * Builds a debug string of all three fields, and a null field prints as null.
     */
    @NonNull
    @Override
    public String toString() {
        return "IpInfo{" +
                "ip='" + ip + '\'' +
                ", country_code='" + country_code + '\'' +
                ", country_name='" + country_name + '\'' +
                '}';
    }
}
