/*
 * Carries one order record: numeric ids, amount, unit price and quantity, state and order number
 * strings, a creation time both as a string and as a long, a nickname and the nested GoodsInfo. It
 * holds no logic; each field has a plain getter and setter, and most fields are also public.
 */
package com.melnovio.common.pay.entity;

import java.io.Serializable;

import model.ApiModel;

public class OrderInfo implements Serializable, ApiModel {

    /**
     * Public fields and accessors share the same storage, so a direct assignment is seen by the
     * getter, and a setter call is seen by direct reads.
     */
    public int id;
    /**
     * Amount and unit price are ints, unlike the double prices in GoodsInfo.
     */
    public int amount;
    public String goods_name;
    public int charge_id;
    public String state;
    public int user_id;
    public int quantity;
    public String order_no;
    public int goods_id;
    public String created_at;
    /**
     * Private unlike its neighbours, so only getCreated_at_time and setCreated_at_time reach it;
     * as a long it defaults to 0 when unset.
     */
    private long created_at_time;
    public String nickname;
    public int unit_price;

    /**
     * Null until assigned, so getGoods can return null.
     */
    public GoodsInfo goods;


    public int getId() {
        return id;
    }

    public int getAmount() {
        return amount;
    }

    public String getGoods_name() {
        return goods_name;
    }

    public int getCharge_id() {
        return charge_id;
    }

    public String getState() {
        return state;
    }


    public int getUser_id() {
        return user_id;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getOrder_no() {
        return order_no;
    }

    public int getGoods_id() {
        return goods_id;
    }


    public String getCreated_at() {
        return created_at;
    }

    public long getCreated_at_time() {
        return created_at_time;
    }

    public String getNickname() {
        return nickname;
    }

    public int getUnit_price() {
        return unit_price;
    }

    public GoodsInfo getGoods() {
        return goods;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setGoods_name(String goods_name) {
        this.goods_name = goods_name;
    }

    public void setCharge_id(int charge_id) {
        this.charge_id = charge_id;
    }

    public void setState(String state) {
        this.state = state;
    }


    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setOrder_no(String order_no) {
        this.order_no = order_no;
    }

    public void setGoods_id(int goods_id) {
        this.goods_id = goods_id;
    }


    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setCreated_at_time(long created_at_time) {
        this.created_at_time = created_at_time;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setUnit_price(int unit_price) {
        this.unit_price = unit_price;
    }

    public void setGoods(GoodsInfo goods) {
        this.goods = goods;
    }
}
