/*
 * Backs a ListView of orders with a list that grows page by page. setOrders replaces the list on
 * page 1 or appends to it on other pages, then asks the list view to redraw. getView reuses row
 * views through a ViewHolder kept in each row's tag, writes one OrderInfo into it and colours the
 * status by whether it equals unpaid.
 */
package com.melnovio.svpn.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovio.common.pay.entity.OrderInfo;
import com.melnovio.svpn.R;

import java.util.ArrayList;
import java.util.List;

public class OrderAdapter extends BaseAdapter {

    List<OrderInfo> orders;

    /**
     * Page 1 keeps the given list object itself, or a new empty list for null, so later pages are
     * added into that same object. For example, 10 orders on page 1 and then 10 on page 2 give a
     * getCount of 20.
     */
    public void setOrders(List<OrderInfo> myAppInfos, int page) {
        if (page == 1) {
            if (myAppInfos != null) {
                this.orders = myAppInfos;
            } else {
                orders = new ArrayList<>();
            }
        } else {
            this.orders.addAll(myAppInfos);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (orders != null && orders.size() > 0) {
            return orders.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (orders != null && orders.size() > 0) {
            return orders.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        ViewHolder holder;
        // A null convertView means there is no row to recycle, so one is inflated and its holder
        // is stored in the tag; later calls then skip the id lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_list,
                    null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        OrderInfo order = orders.get(position);
        holder.tvOrderId.setText(String.valueOf(order.id)); // 订单id
        holder.tvOrderItem.setText(order.goods_name); // 商品名称
        holder.tvOrderTime.setText(order.created_at); // 购买时间
        holder.tvOrderStatus.setText(order.state); // 是否支付， 已支付
        if ("unpaid".equals(order.state)) {
            holder.tvOrderStatus.setTextColor(Color.parseColor("#f0332a"));
        } else {
            holder.tvOrderStatus.setTextColor(context.getResources().getColor(R.color.color_29A4C1));
        }
        // The price is unit_price divided by 100 and printed with %d, so it must be an integral
        // value; 2500 shows as $25.
        holder.tvOrderPrice.setText(String.format("$%d", order.unit_price / 100)); // 商品价格
        return convertView;
    }

    static class ViewHolder {
        @BindView(R.id.tv_order_id)
        TextView tvOrderId;
        @BindView(R.id.tv_order_status)
        TextView tvOrderStatus;
        @BindView(R.id.tv_order_item)
        TextView tvOrderItem;
        @BindView(R.id.ll_item)
        LinearLayout llItem;
        @BindView(R.id.tv_order_time)
        TextView tvOrderTime;
        @BindView(R.id.ll_time)
        LinearLayout llTime;
        @BindView(R.id.tv_order_price)
        TextView tvOrderPrice;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
