/*
 * Holds the purchase views as an array of ViewConfig, each tying a slot id and a page style id to
 * its goods. getConfigBySlotId finds a config by its slot id, and each config's getMonthGood and
 * getYearGood pick a good by its count of service days.
 */
package com.melnovio.common.pay.entity;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.melnovio.common.api.base.BaseResponse;

import java.io.Serializable;

import model.ApiModel;

/**
 * 支付单用接口
 */
@Keep
public class GoodsView extends BaseResponse implements Serializable, ApiModel {
    /**
     * Slot ids are compared with view_id, which getSlotId returns; the style ids below belong with
     * subs_page_type_id, which getPageStyleId returns.
     */
    public static final String SLOT_ID_STANDARD = "standard";
    public static final String SLOT_ID_INIT_VIEW = "initView1";
    public static final String SLOT_ID_DISCOUNT = "discountView";
    public static final String SLOT_ID_SERVERS_VIEW = "linesView";

    public static final String STYLE_INIT_VIEW = "init_view";
    public static final String STYLE_INIT_VIEW_NO_TRIAL = "init_view_notrial";
    public static final String STYLE_STANDARD = "standard_view";
    public static final String STYLE_SERVERS_VIEW = "servers_view";
    public static final String STYLE_DISCOUNT = "discount_view_general";
    public static final String STYLE_DISCOUNT_70 = "discount_view_70off";

    public ViewConfig[] views;

    /**
     * Linear search that returns the first config whose slot id equals viewId. It returns null
     * when views is null, when viewId is null or empty, or when nothing matches.
     */
    @Nullable
    public ViewConfig getConfigBySlotId(@Nullable String viewId) {
        if (views == null || TextUtils.isEmpty(viewId)) {
            return null;
        }
        for (ViewConfig config : views) {
            if (TextUtils.equals(config.getSlotId(), viewId)) {
                return config;
            }
        }
        return null;
    }

    @Keep
    public static class ViewConfig implements Serializable, ApiModel {
        private String view_id;
        private String subs_page_type_id;
        private GoodsInfo[] goods;

        /**
         * Builds a config in code; the varargs array is stored as given, so a caller passing its
         * own array shares it with the config.
         */
        public static ViewConfig from(String vid, String sid, GoodsInfo... goods) {
            ViewConfig config = new ViewConfig();
            config.view_id = vid;
            config.subs_page_type_id = sid;
            config.goods = goods;
            return config;
        }

        public String getSlotId() {
            return view_id;
        }

        public String getPageStyleId() {
            return subs_page_type_id;
        }

        public void setPageStyleId(String style) {
            subs_page_type_id = style;
        }

        public GoodsInfo[] getGoods() {
            return goods;
        }

        /**
         * Returns the first non-null good with 28 to 31 service days inclusive, so 30 matches and
         * 27 or 32 do not; null entries are skipped, and null is returned when nothing fits.
         */
        @Nullable
        public GoodsInfo getMonthGood() {
            if ((goods != null) && goods.length > 0) {
                for (GoodsInfo serviceGood : goods) {
                    if (serviceGood != null) {
                        int serviceDays = serviceGood.service_days;
                        if (serviceDays >= 28 && serviceDays <= 31) {
                            return serviceGood;
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Same scan with a 360 to 366 day range: 365 matches, 359 does not.
         */
        @Nullable
        public GoodsInfo getYearGood() {
            if ((goods != null) && goods.length > 0) {
                for (GoodsInfo serviceGood : goods) {
                    if (serviceGood != null) {
                        int serviceDays = serviceGood.service_days;
                        if (serviceDays >= 360 && serviceDays <= 366) {
                            return serviceGood;
                        }
                    }
                }
            }
            return null;
        }
    }

}
