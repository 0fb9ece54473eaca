/*
 * Shows installed apps with a selectable toggle, where an app is shown selected exactly when its
 * name is absent from disabledApps. Tapping a toggle flips it, adds the name to or removes it from
 * the set, and rebinds the whole list. A non-null set passed in is kept by reference, so toggles
 * change the caller's set.
 */
package com.melnovio.svpn.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.tordevio.core.entity.ThirdAppInfo;
import com.melnovio.svpn.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ThirdAppAdapter extends BaseQuickAdapter<ThirdAppInfo, BaseViewHolder> {

    /**
     * Starts empty and is used only when the constructor receives null.
     */
    private Set<String> disabledApps = new HashSet<>();

    public ThirdAppAdapter(@Nullable List<ThirdAppInfo> data, Set<String> disProxyApps) {
        super(R.layout.item_third_app, data);
        if (disProxyApps != null) {
            disabledApps = disProxyApps;
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, ThirdAppInfo item) {
        helper.setText(R.id.tv_name, item.getAppTitle());
        ImageView iv_app_icon = helper.getView(R.id.iv_app_icon);
        iv_app_icon.setImageDrawable(item.getImage());
        ImageView iv_select = helper.getView(R.id.iv_select);
        iv_select.setSelected(!disabledApps.contains(item.getAppName()));
        helper.setOnClickListener(R.id.iv_select, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isSelect = v.isSelected();
                v.setSelected(!isSelect);
                // isSelect is the state before the tap: an app that was selected becomes disabled
                // and is added to the set.
                if (isSelect) {
                    disabledApps.add(item.getAppName());
                } else {
                    disabledApps.remove(item.getAppName());
                }
                // Rebinds every row so that each toggle reflects the set again.
                notifyDataSetChanged();
            }
        });
    }
}
