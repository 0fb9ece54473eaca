/*
 * Binds app entries to item_app rows that show a title, an icon and a selection toggle, keyed by
 * app name. The toggle's state is the inverse of membership in disProxyApps. Tapping a toggle
 * flips it, updates the set and redraws every row, so the set is the state shared between binding
 * and clicks.
 */
package com.melnovio.common.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.tordevio.core.entity.ThirdAppInfo;
import com.melnovio.common.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppSelectAdapter extends BaseQuickAdapter<ThirdAppInfo, BaseViewHolder> {

    private Set<String> disProxyApps;

    public AppSelectAdapter(@Nullable List<ThirdAppInfo> data, Set<String> disProxyApps) {
        super(R.layout.item_app, data);
        // A null argument leaves an empty private set; otherwise the caller's own set is kept and
        // changed in place by clicks.
        this.disProxyApps = new HashSet<>();
        if (disProxyApps != null) {
            this.disProxyApps = disProxyApps;
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, ThirdAppInfo item) {
        helper.setText(R.id.tv_name, item.getAppTitle());
        ImageView imageView = helper.getView(R.id.iv_app_icon);
        imageView.setImageDrawable(item.getImage());
        if (disProxyApps.contains(item.getAppName())) {
            helper.getView(R.id.iv_select).setSelected(false);
        } else {
            helper.getView(R.id.iv_select).setSelected(true);
        }

        helper.setOnClickListener(R.id.iv_select, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean isSelected = v.isSelected();
                v.setSelected(!isSelected);
                // isSelected holds the state from before the flip, so deselecting adds the name to
                // the set and reselecting removes it.
                if (isSelected) {
                    disProxyApps.add(item.getAppName());
                } else {
                    disProxyApps.remove(item.getAppName());
                }

                notifyDataSetChanged();

            }
        });

    }
}
