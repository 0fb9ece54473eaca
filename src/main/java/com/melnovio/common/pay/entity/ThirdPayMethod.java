/*
 * Response listing third-party payment methods: data.methods is a List of Item, each with an icon
 * URL, a code, a display name and a recurring flag.
 */
package com.melnovio.common.pay.entity;

import androidx.annotation.Keep;

import com.melnovio.common.api.base.BaseResponse;

import java.util.List;

import model.ApiModel;

/**
 * 第三方支付数据
 */
@Keep
public class ThirdPayMethod extends BaseResponse {
    public Data data;

    @Keep
    public static class Data implements ApiModel {
        /**
         * Null until assigned.
         */
        public List<Item> methods;
    }

    @Keep
    public static class Item implements ApiModel {
        public String icon_url; //图链接
        public String code;
        public String name; // 支付配置名
        public boolean recurring; // 自动续订
    }
}
