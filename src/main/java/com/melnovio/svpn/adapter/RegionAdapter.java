/*
 * Drives a ListView of server regions that can be split into two titled sections. setRegions swaps
 * in the whole state at once and triggers a redraw. getItemViewType marks the section headers, and
 * getView picks a header or item layout, reusing a recycled row of the matching type, then styles
 * each item's corners and divider by its place in its section. Header rows show the display name
 * of the region stored at that position, so the list passed in needs an entry at each header
 * position.
 */
package com.melnovio.svpn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import android.annotation.SuppressLint;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melnovio.common.line.RegionList;
import com.melnovio.svpn.ImageLoader;
import com.melnovio.svpn.R;

import java.util.List;

public class RegionAdapter extends BaseAdapter {

    /**
     * View type ids must lie between 0 and getViewTypeCount() minus 1, which both of these values
     * do.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;
    private List<RegionList.Region> regions = null;
    private RegionList.Region selected;
    private boolean searchMode;
    /**
     * A freeSize above 0 outside search mode turns on the two-section layout; the position
     * arithmetic is traced in getItemViewType.
     */
    private int freeSize;
    private String category;

    @Override
    public RegionList.Region getItem(int position) {
        if (regions != null && regions.size() > 0) {
            return regions.get(position);
        }
        return null;
    }

    boolean hasFreeSection() {
        return freeSize > 0;
    }

    boolean isSingleOrAuto(RegionList.Region region) {
        // A row gets the fully rounded look if it is the only row, or if, outside search and with
        // freeSize 0, the region reports isAuto.
        return getCount() == 1 || (!searchMode && region.isAuto() && freeSize == 0);
    }

    boolean isBottomItem(int position) {
        int offset = isNormalCategory() ? 1 : 0;
        // With freeSize 3 in the normal category, the first section's last item sits at 3 + 1 = 4,
        // just before the second header at 5.
        return position == getCount() - 1 || (hasFreeSection() && position == freeSize + offset);
    }

    boolean isTopItem(int position) {
        // This is the first item of a section. With freeSize 3 in the normal category these are
        // positions 1 and 3 + 3 = 6, and in other categories 1 and 5. Position 0 counts only when
        // it is not a header.
        int offset = isNormalCategory() ? 3 : 2;
        return (searchMode && position == 0)
                || (!searchMode && hasFreeSection()
                && (position == freeSize + offset || position == 1))
                || position == 0;
    }

    boolean isNormalCategory() {
        // Null or any other text counts as not normal; the match ignores case.
        return "normal".equalsIgnoreCase(this.category);
    }

    public void setRegions(List<RegionList.Region> regions, RegionList.Region selected,
            boolean searchMode, String category, int freeSize) {
        // The adapter keeps the caller's list object, not a copy.
        this.regions = regions;
        this.selected = selected;
        this.searchMode = searchMode;
        this.category = category;
        this.freeSize = freeSize;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (this.regions != null && this.regions.size() > 0) {
            return this.regions.size();
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (freeSize > 0 && !searchMode) {
            int offset = isNormalCategory() ? 1 : 0;
            // For example, freeSize 3 in the normal category gives headers at 0 and 3 + 1 + 1 = 5;
            // outside the normal category they are at 0 and 4.
            if (position == 0 || position == freeSize + offset + 1) {
                return TYPE_HEADER;
            }
        }
        return TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        int type = getItemViewType(position);
        ViewHolder item = null;
        HeaderViewHolder header = null;

        // Read before the type branch because header rows also take their text from this entry.
        RegionList.Region region = regions.get(position);
        if (convertView == null) {
            if (type == TYPE_HEADER) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_select_server_header, null);
                header = new HeaderViewHolder(convertView);
                convertView.setTag(header);
            } else {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_select_server, null);
                item = new ViewHolder(convertView);
                convertView.setTag(item);
            }
        } else {
            if (type == TYPE_HEADER) {
                header = (HeaderViewHolder) convertView.getTag();
            } else {
                item = (ViewHolder) convertView.getTag();
            }
        }
        if (type == TYPE_HEADER) {
            header.name.setText(region.getRegionDisplayName());
        } else {
            // The checks run in this order, so single or auto wins over top, and top wins over
            // bottom.
            if (isSingleOrAuto(region)) {
                item.root.setBackgroundResource(R.drawable.region_item_10_corner);
                item.line.setVisibility(View.GONE);
            } else if (isTopItem(position)) {
                item.root.setBackgroundResource(R.drawable.region_item_corner_top);
                item.line.setVisibility(View.VISIBLE);
            } else if (isBottomItem(position)) {
                item.root.setBackgroundResource(R.drawable.region_item_corner_bottom);
                item.line.setVisibility(View.GONE);
            } else {
                item.root.setBackgroundResource(R.drawable.region_item_0_corner);
                item.line.setVisibility(View.VISIBLE);
            }
            item.name.setText(region.getRegionDisplayName());
            ImageLoader.loadUrlWithIcon(item.logo, region.icon, region.iconRes);
            if (region.isFree) {
                item.ivFree.setVisibility(View.VISIBLE);
                item.iconVip.setVisibility(View.GONE);
            } else {
                item.ivFree.setVisibility(View.GONE);
                item.iconVip.setVisibility(View.VISIBLE);
            }
            // Delay text is cleared on every bind, so a recycled row never keeps an earlier value.
            item.delay.setText("");
            // INVISIBLE, unlike GONE, keeps the check's space in the layout for unselected rows.
            item.check.setVisibility(region.equals(selected) ? View.VISIBLE : View.INVISIBLE);
        }
        return convertView;
    }

    static class ViewHolder {
        @BindView(R.id.check)
        ImageView check;
        @BindView(R.id.logo)
        ImageView logo;
        @BindView(R.id.name)
        TextView name;
        @BindView(R.id.icon_vip)
        ImageView iconVip;
        @BindView(R.id.delay)
        TextView delay;
        @BindView(R.id.root)
        View root;
        @BindView(R.id.iv_free)
        ImageView ivFree;
        @BindView(R.id.line)
        View line;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    static class HeaderViewHolder {
        @BindView(R.id.name)
        TextView name;

        HeaderViewHolder(View view) {
            ButterKnife.bind(this, view);
        }

    }
}
