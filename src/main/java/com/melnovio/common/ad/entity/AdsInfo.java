/*
 * Describes the ad configuration response: a list of placements, each holding candidate ad sources
 * with network name, ad format, priority, unit ID, optional native asset switches, bid ID and
 * price. The snake_case field names are also the JSON keys Gson maps onto, so renaming a field
 * changes what gets read. The operators below choose an ad class from a source's type and ad_type.
 * compareTo ranks higher priority first, so sorting a source list puts the top priority at the
 * front.
 */
package com.melnovio.common.ad.entity;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.melnovio.common.api.base.BaseResponse;

import java.util.List;

import model.ApiModel;

@Keep
public class AdsInfo extends BaseResponse {

    // 原始模式，没有兜底
    public static final int RW_FALLBACK_MODE_NONE = 0;
    // 兜底模式，使用广告之间相互兜底
    public static final int RW_FALLBACK_MODE_RWI = 1;
    // 兜底模式，使用承接广告兜底
    public static final int RW_FALLBACK_MODE_ALL = 2;


    /**
     * Has no initializer, so it stays null when the response carries no ad_list; the getter
     * returns this same list reference.
     */
    private List<AdListBean> ad_list;

    public List<AdListBean> getAd_list() {
        return ad_list;
    }

    public void setAd_list(List<AdListBean> ad_list) {
        this.ad_list = ad_list;
    }

    /**
     * One placement entry: its name plus the sources that may fill it.
     */
    public static class AdListBean implements ApiModel {
        private String ad_place;

        /**
         * Kept in the order received; sort it to get priority order through
         * AdSourceBean.compareTo.
         */
        private List<AdSourceBean> ad_source;

        public String getAd_place() {
            return ad_place;
        }

        public List<AdSourceBean> getAd_source() {
            return ad_source;
        }

        public void setAd_place(String ad_place) {
            this.ad_place = ad_place;
        }

        public void setAd_source(List<AdSourceBean> ad_source) {
            this.ad_source = ad_source;
        }

        /**
         * One candidate ad for a placement; the operators branch on getType() and getAd_type(),
         * and both comparisons there ignore case.
         */
        public static class AdSourceBean implements Comparable<AdSourceBean>, ApiModel {
            // admob
            // facebook
            private String type;
            /**
             * Format string such as interstitial, native, open, reward_video or
             * reward_Interstitial, which decides the concrete ad class an operator builds.
             */
            private String ad_type;
            // 优先级
            private int priority;
            // 广告位ID
            private String unit_id;

            /**
             * Null unless the response supplies native asset settings for this source.
             */
            private AdConfig ad_config;

            // 竞价id
            private String bid_id;

            // 广告单价
            @SerializedName("ad_price")
            private long ad_price = 0;

            public AdConfig getAd_config() {
                return ad_config;
            }

            /**
             * There is no setter, so the price only arrives through deserialization and stays 0
             * when the key is absent.
             */
            public long getAd_price() {
                return ad_price;
            }

            /**
             * native 等广告中特定的素材
             */
            public static class AdConfig implements ApiModel {
                /**
                 * Each is_*_enable flag switches one native asset on; all default to false when
                 * the key is missing.
                 */
                private boolean is_callto_enable;
                private boolean is_content_enable;
                private boolean is_logo_enable;
                private boolean is_media_enable;
                private boolean is_title_enable;
                private int native_type;

                public int getNative_type() {
                    return native_type;
                }

                public boolean isIs_callto_enable() {
                    return is_callto_enable;
                }

                public boolean isIs_content_enable() {
                    return is_content_enable;
                }

                public boolean isIs_logo_enable() {
                    return is_logo_enable;
                }

                public boolean isIs_media_enable() {
                    return is_media_enable;
                }

                public boolean isIs_title_enable() {
                    return is_title_enable;
                }

                public void setIs_callto_enable(boolean is_callto_enable) {
                    this.is_callto_enable = is_callto_enable;
                }

                public void setIs_content_enable(boolean is_content_enable) {
                    this.is_content_enable = is_content_enable;
                }

                public void setIs_logo_enable(boolean is_logo_enable) {
                    this.is_logo_enable = is_logo_enable;
                }

                public void setIs_media_enable(boolean is_media_enable) {
                    this.is_media_enable = is_media_enable;
                }

                public void setIs_title_enable(boolean is_title_enable) {
                    this.is_title_enable = is_title_enable;
                }

                public void setNative_type(int native_type) {
                    this.native_type = native_type;
                }
            }

            public String getAd_type() {
                return ad_type;
            }

            /**
             * Like ad_price, bid_id has no setter and is null unless the response provides it.
             */
            public String getBid_id() {
                return bid_id;
            }

            public int getPriority() {
                return priority;
            }

            public String getType() {
                return type;
            }

            public String getUnit_id() {
                return unit_id;
            }

            public void setAd_config(AdConfig ad_config) {
                this.ad_config = ad_config;
            }

            public void setAd_type(String ad_type) {
                this.ad_type = ad_type;
            }

            public void setPriority(int priority) {
                this.priority = priority;
            }

            public void setType(String type) {
                this.type = type;
            }

            public void setUnit_id(String unit_id) {
                this.unit_id = unit_id;
            }

            @NonNull
            @Override
            public String toString() {
                // Leaves out ad_config, bid_id and ad_price, so log lines show only the routing
                // fields.
                return "AdSourceBean{" +
                        "priority=" + priority +
                        ", unit_id='" + unit_id + '\'' +
                        ", type='" + type + '\'' +
                        ", ad_type='" + ad_type + '\'' +
                        '}';
            }

            @Override
            public int compareTo(AdSourceBean other) {
                // A null argument makes this source rank ahead of it instead of throwing.
                if (other == null) {
                    return -1;
                }
                // The arguments are swapped to get descending order. With priority 10 against 3,
                // Integer.compare(3, 10) returns -1, so 10 sorts first. Integer.compare cannot
                // overflow the way subtraction could, and equal priorities return 0, so a stable
                // sort keeps them in received order.
                return Integer.compare(other.priority, priority);
            }
        }
    }
}
