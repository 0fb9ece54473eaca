/*
 * Describes one purchasable item: its ids, names, store product ids, regular and present prices,
 * service and ad-free day counts, and display state such as the selection, discount and recommend
 * flags. Public fields can also be reached through getters and setters. The local, exchange and
 * store price strings sit in private fields reached only through accessors. Equality and hashing
 * rest on the same six values, so two items with matching id, name, prices and day counts are
 * equal even when their display state differs.
 */
package com.melnovio.common.pay.entity;

import java.io.Serializable;
import java.util.Objects;

import model.ApiModel;

public class GoodsInfo implements Serializable, ApiModel {

    /**
     * Plan strings to compare with the plan field; plan has no getter or setter, so it is read and
     * written directly.
     */
    public static final String PLAN_MONTHLY = "monthly";
    public static final String PLAN_MONTHLY_PROMOTION = "monthly-promotion";
    public static final String PLAN_YEARLY = "yearly";


    public String plan;  //  periods
    public String description; // 描述
    public int id; // 商品ID
    public int related_good_id;  //  商品关联ID
    public String name; // 名称
    public String en_name; // en名称
    public String google_product_id; // 谷歌产品Id
    public String huawei_product_id;
    public double regular_price; // 正常价格
    public double present_price; // 现在的价格
    public String type;
    public String icon_url;
    /**
     * Display-only selection flag, read with isSelect and written with setSelect; equals and
     * hashCode leave it out, so toggling it never changes equality.
     */
    private boolean isSelect;
    private String price_currency_code;
    private String local_price; //   本地价格
    private String exchange_src;
    private String exchange_price;  // 本地价格
    public int service_days;
    public int sold_quantity;
    public int ads_free_days;
    public Boolean is_intro_product;
    public Boolean is_intro_available;
    /**
     * Shown as a whole number; like recommend and the price strings below, it plays no part in
     * equality.
     */
    private int discount; // 打折 显示用
    private boolean recommend;
    private String gp_price;
    private String google_price;
    private double sub_price;

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public int getRelated_good_id() {
        return related_good_id;
    }

    public String getName() {
        return name;
    }

    public String getEn_name() {
        return en_name;
    }

    public String getGoogle_product_id() {
        return google_product_id;
    }

    public String getHuawei_product_id() {
        return huawei_product_id;
    }

    public double getRegular_price() {
        return regular_price;
    }

    public double getPresent_price() {
        return present_price;
    }

    public String getType() {
        return type;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public String getPrice_currency_code() {
        return price_currency_code;
    }

    public int getService_days() {
        return service_days;
    }

    public int getSold_quantity() {
        return sold_quantity;
    }

    public int getAds_free_days() {
        return ads_free_days;
    }

    /**
     * Returns the boxed Boolean as stored, so the result is null when it was never assigned;
     * unboxing that null into a boolean throws NullPointerException.
     */
    public Boolean isIntroProduct() {
        return is_intro_product;
    }

    public Boolean isIntroAvailable() {
        return is_intro_available;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRelated_good_id(int related_good_id) {
        this.related_good_id = related_good_id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEn_name(String en_name) {
        this.en_name = en_name;
    }

    public void setGoogle_product_id(String google_product_id) {
        this.google_product_id = google_product_id;
    }

    /**
     * gp_price and google_price are separate fields with separate getters; setting one leaves the
     * other untouched.
     */
    public void setGp_price(String gp_price) {
        this.gp_price = gp_price;
    }

    public void setGoogle_price(String google_price) {
        this.google_price = google_price;
    }

    public void setRegular_price(double regular_price) {
        this.regular_price = regular_price;
    }

    public void setPresent_price(double present_price) {
        this.present_price = present_price;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public void setPrice_currency_code(String price_currency_code) {
        this.price_currency_code = price_currency_code;
    }

    public void setLocal_price(String local_price) {
        this.local_price = local_price;
    }

    public void setService_days(int service_days) {
        this.service_days = service_days;
    }

    public void setSold_quantity(int sold_quantity) {
        this.sold_quantity = sold_quantity;
    }

    public void setAds_free_days(int ads_free_days) {
        this.ads_free_days = ads_free_days;
    }

    public boolean isRecommend() {
        return recommend;
    }

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public void setRecommend(boolean recommend) {
        this.recommend = recommend;
    }

    public String getLocal_price() {
        return local_price;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public String getExchange_price() {
        return exchange_price;
    }

    public void setExchange_price(String exchange_price) {
        this.exchange_price = exchange_price;
    }

    public String getExchange_src() {
        return exchange_src;
    }

    public void setExchange_src(String exchange_src) {
        this.exchange_src = exchange_src;
    }

    public String getGp_price() {
        return gp_price;
    }

    public String getGoogle_price() {
        return google_price;
    }

    public double getSub_price() {
        return sub_price;
    }

    public void setSub_price(double sub_price) {
        this.sub_price = sub_price;
    }

    /**
     * Matches on id, regular_price, present_price, service_days, ads_free_days and name. Doubles
     * are compared with ==, so 9.99 and 9.990000001 differ, and name is compared null-safely
     * through Objects.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GoodsInfo)) return false;
        GoodsInfo info = (GoodsInfo) o;
        return id == info.id && regular_price == info.regular_price && present_price == info.present_price && service_days == info.service_days && ads_free_days == info.ads_free_days && Objects.equals(name, info.name);
    }

    /**
     * Folds the same six fields with multiplier 31, so equal objects hash alike; each price step
     * adds the double to the running int and truncates back to int. Example: id 5, null name,
     * prices 9.99 and 4.99, 30 service days and 0 ad-free days give 155, then 4814, 149238,
     * 4626408 and finally 143418648.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = (int) (31 * result + regular_price);
        result = (int) (31 * result + present_price);
        result = 31 * result + service_days;
        result = 31 * result + ads_free_days;
        return result;
    }
}
