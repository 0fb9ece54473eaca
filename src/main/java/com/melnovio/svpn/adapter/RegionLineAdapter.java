/*
 * Drives a two-level list in which each country header row can expand to show its region rows, and
 * each row type is bound by convert according to its view type. Tapping a header that has several
 * regions expands or collapses it. Tapping a header with exactly one region, or tapping a region
 * row, reports the region to LineSelectListener with a null line. A long press may open a dialog
 * that lists the region's individual lines with latency labels read from TikAvailable, and
 * choosing one reports both the region and that line. The listener is called with no null check,
 * so the constructor must receive one.
 */
package com.melnovio.svpn.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.DensityUtil;
import com.melnovio.common.line.CountryRegionLines;
import com.melnovio.common.line.RegionList;
import com.melnovio.common.line.available.TikAvailable;
import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.user.UserManager;
import com.melnovio.svpn.ImageLoader;
import com.melnovio.svpn.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 区域线路适配器
 */

public class RegionLineAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {

    private static final boolean LEGACY_FLAG = false;

    public static final int TYPE_HEAD = 0;

    public static final int TYPE_SUB = 1;

    private Integer cachedLatency = null;

    /**
     * Gates the line-picker dialog, together with the user's VIP status and the region not being
     * free.
     */
    private final boolean showLines;

    private LineSelectListener connectListener;

    /**
     * Each view type gets its own layout; convert casts items by view type, so TYPE_HEAD items
     * must be Country and TYPE_SUB items must be Region.
     */
    public RegionLineAdapter(List<MultiItemEntity> data, boolean showLines, LineSelectListener onConnectLineListener) {
        super(data);
        this.showLines = showLines;
        connectListener = onConnectLineListener;
        addItemType(TYPE_HEAD, R.layout.item_region_head);
        addItemType(TYPE_SUB, R.layout.item_region_sub);
    }

    // Lowest positive latency over all regions of the country, -1 if none is known; cached on the country
    private long bestLatencyOfCountry(CountryRegionLines.Country country) {
        Long best = country.bestLatency;
        if (best != null) {
            return best;
        }
        // -1 is the "unknown" sentinel, and the best <= 0 test lets the first positive latency
        // replace it; e.g. region bests 120, -1, 80 give -1 → 120 → 80. A -1 result is stored too,
        // so later calls return it without checking the regions again.
        best = Long.valueOf(-1);
        List<RegionList.Region> regions = country.getRegions();

        if (regions != null) {
            for (RegionList.Region region : regions) {
                long latency = bestLatencyOfRegion(region);
                if (latency > 0) {
                    if (latency < best || best <= 0) {
                        best = latency;
                    }
                }
            }
        }

        country.bestLatency = best;
        return best;
    }

    // Lowest positive latency over the region's lines, -1 if none is known; cached only once a latency is found
    private long bestLatencyOfRegion(RegionList.Region region) {
        Long best = region.bestLatency;
        if (best != null) {
            return best;
        }
        best = Long.valueOf(-1);
        List<LineInfo> lines = region.lines;
        if (lines != null) {
            for (LineInfo line : lines) {
                long latency = TikAvailable.get().getLatencyOfLineId(line.id);
                if (latency > 0) {
                    if (latency < best || best <= 0) {
                        // Written at each improvement, so if no line has a positive latency
                        // region.bestLatency stays null and the next call queries every line
                        // again.
                        region.bestLatency = best = latency;
                    }
                }
            }
        }
        return best;
    }

    @Override
    protected void convert(BaseViewHolder helper, MultiItemEntity item) {
        switch (helper.getItemViewType()) {
            case TYPE_HEAD: {
                CountryRegionLines.Country country = (CountryRegionLines.Country) item;
                helper.setText(R.id.tv_region_name, country.getName());
                // A country whose only region is an internal beta shows that region's icon, via
                // the fallback loader, instead of the country icon.
                if (country.getSubItems().size() == 1 && country.getSubItems().get(0).isInternalBeta()) {
                    RegionList.Region region = country.getSubItems().get(0);
                    ImageLoader.loadUrlWithFallback(helper.getView(R.id.iv_region), region.icon, region.iconRes, true);
                } else {
                    int iconRes = country.getIconRes();
                    ImageView iv_icon = helper.getView(R.id.iv_region);
                    if (iconRes != 0) {
                        iv_icon.setImageResource(iconRes);
                    } else {
                        // Clears any image a recycled holder may still show before loading the
                        // country's URL icon.
                        iv_icon.setImageResource(0);
                        ImageLoader.loadUrlWithIcon(iv_icon, country.getIconURL(), iconRes);
                    }
                }

                // The arrow appears only for more than one region; INVISIBLE rather than GONE
                // keeps its space so rows stay aligned.
                if (!CollectionUtils.isEmpty((List<?>) country.getSubItems()) && country.getSubItems().size() > 1) {
                    helper.setVisible(R.id.iv_expand, true);
                    helper.setImageResource(R.id.iv_expand, country.isExpanded() ? R.drawable.more_up : R.drawable.ic_more_down);
                } else {
                    helper.getView(R.id.iv_expand).setVisibility(View.INVISIBLE);
                }
                if (country.isExpanded()) {
                    helper.getView(R.id.ll_bg).setVisibility(View.VISIBLE);
                } else {
                    helper.getView(R.id.ll_bg).setVisibility(View.GONE);
                }
                if (country.isHasFree()) {
                    helper.getView(R.id.iv_free).setVisibility(View.VISIBLE);
                } else {
                    helper.getView(R.id.iv_free).setVisibility(View.GONE);
                }
                if (!country.isHasVip()) {
                    helper.getView(R.id.iv_vip).setVisibility(View.INVISIBLE);
                } else {
                    helper.getView(R.id.iv_vip).setVisibility(View.VISIBLE);
                }

                // Listeners are set again on every bind so that they capture the item now bound to
                // this recycled holder.
                helper.itemView.setOnClickListener(v -> onCountryClick(country, helper, v));
                helper.itemView.setOnLongClickListener(v -> onCountryLongClick(country, v));
                break;
            }
            case TYPE_SUB: {
                RegionList.Region region = (RegionList.Region) item;
                helper.setText(R.id.tv_line_name, region.getRegionDisplayName());

                if (region.isInternalBeta()) {
                    ImageLoader.loadUrlWithFallback(helper.getView(R.id.iv_line_icon), region.icon, region.iconRes, true);
                } else {
                    ImageLoader.loadUrlWithIcon(helper.getView(R.id.iv_line_icon), region.icon, region.iconRes);
                }
                // The last region of a group gets the end-shaped background and 64dp height, and
                // others get 56dp; the cast requires ll_sub_bg's parent to be a FrameLayout.
                if (region.isLast) {
                    helper.getView(R.id.ll_sub_bg).setBackgroundResource(R.drawable.shape_line_item_sub_out_end);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) helper.getView(R.id.ll_sub_bg).getLayoutParams();
                    layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.height = AppUtils.dpToPx(helper.itemView.getContext(), 64);
                    helper.getView(R.id.ll_sub_bg).setLayoutParams(layoutParams);
                } else {
                    helper.getView(R.id.ll_sub_bg).setBackgroundResource(R.drawable.shape_line_item_sub_out_nor);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) helper.getView(R.id.ll_sub_bg).getLayoutParams();
                    layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.height = AppUtils.dpToPx(helper.itemView.getContext(), 56);
                    helper.getView(R.id.ll_sub_bg).setLayoutParams(layoutParams);
                }

                ImageView iv_status = helper.getView(R.id.iv_status);
                iv_status.setImageResource(region.isFree ? R.drawable.ic_free : R.drawable.ic_vip);

                helper.itemView.setOnClickListener(v -> onRegionClick(region, v));
                helper.itemView.setOnLongClickListener(v -> onRegionLongClick(region, v));
                break;
            }
        }
    }

    private void onCountryClick(CountryRegionLines.Country country, BaseViewHolder holder, View v) {
        // With zero or one region there is nothing to expand: a single region is selected
        // directly, and an empty country does nothing.
        if (CollectionUtils.isEmpty((List<?>) country.getSubItems()) || country.getSubItems().size() <= 1) {
            if (!CollectionUtils.isEmpty((List<?>) country.getSubItems()) && country.getSubItems().size() == 1) {
                connectListener.onLineSelected(country.getSubItems().get(0), null);
            }
            return;
        }
        // Uses the position at click time, since expanding or collapsing other groups shifts where
        // this header sits.
        int pos = holder.getAdapterPosition();
        if (country.isExpanded()) {
            // Hides ll_bg on this holder at once, because otherwise it only changes when convert
            // runs again.
            holder.getView(R.id.ll_bg).setVisibility(View.GONE);
            collapse(pos);
        } else {
            expand(pos);
        }
    }

    /**
     * Returns true only when the dialog is shown, so the long press is consumed just in that case.
     */
    private boolean onCountryLongClick(CountryRegionLines.Country country, View v) {
        final List<RegionList.Region> subItems = country.getSubItems();
        if (subItems != null && subItems.size() == 1) {
            return showLinePickerDialog(v.getContext(), subItems.get(0));
        }
        return false;
    }

    private void onRegionClick(RegionList.Region region, View v) {
        connectListener.onLineSelected(region, null);
    }

    private boolean onRegionLongClick(RegionList.Region region, View v) {
        return showLinePickerDialog(v.getContext(), region);
    }

    /**
     * i indexes finalDataList, the same list the dialog's adapter shows, so the index maps to the
     * tapped line.
     */
    private void onDialogLineChosen(RegionList.Region region, List<LineInfo> finalDataList, DialogInterface dialogInterface, int i) {
        connectListener.onLineSelected(region, finalDataList.get(i));
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private boolean showLinePickerDialog(Context activityContext, RegionList.Region region) {
        // Unless the user is VIP, the region is not free and showLines is set, this returns false
        // and no dialog appears.
        if (UserManager.getInstance().isVip() && !region.isFree && showLines) {
            // The adapter and the click handler share this copy, so dialog indices match even if
            // region.lines changes afterwards; region.lines must not be null here.
            final List<LineInfo> finalDataList = new ArrayList<>(region.lines);
            TextView titleView = new TextView(activityContext);
            titleView.setText("Select Line");
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setTextColor(Color.BLACK);

            TextView descTv = new TextView(activityContext);
            descTv.setText("Part of lines below. It's better to connect with Location instead of special line");
            descTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            descTv.setTextColor(Color.DKGRAY);

            LinearLayout root = new LinearLayout(activityContext);
            root.setOrientation(LinearLayout.VERTICAL);
            root.addView(titleView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            root.addView(descTv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            // 12dp serves as side padding and corner radius, and 18dp serves as top padding and as
            // the window inset.
            int padding = DensityUtil.dpToPx(activityContext, 12);
            int end = DensityUtil.dpToPx(activityContext, 18);
            root.setPadding(padding, end, padding, 0);

            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(padding);
            gd.setColor(0xfff4f4f4);
            InsetDrawable insetDrawable = new InsetDrawable(gd, end);

            Dialog dialog = new AlertDialog.Builder(activityContext)
                    .setCustomTitle(root)
                    .setAdapter(new SubLineAdapter(activityContext, finalDataList, region), (dialogInterface, i) -> onDialogLineChosen(region, finalDataList, dialogInterface, i))
                    .setNegativeButton(R.string.cancel, (dialogInterface, i) -> dismissDialog(dialogInterface, i))
                    .create();
            dialog.show();
            // The background is replaced after show, giving a rounded light-gray panel with an
            // 18dp transparent inset on every side.
            dialog.getWindow().setBackgroundDrawable(insetDrawable);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Appends the latency in smaller text, green when positive and light gray otherwise; e.g.
     * ("Tokyo", 85) gives "Tokyo  85ms" with "85ms" at 0.75 size in green, and a latency of -1
     * gives "Tokyo  -1ms" in gray.
     */
    private static CharSequence buildLatencyLabel(String name, long latency) {
        int color = Color.LTGRAY;
        if (latency > 0) {
            color = 0xFF8BC864;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(name).append("  ");
        int start = builder.length();
        builder.append(String.valueOf(latency)).append("ms");
        int end = builder.length();
        builder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.75f), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Shows one region's lines in the picker dialog, reusing the region row layout.
     */
    private static class SubLineAdapter extends ArrayAdapter<LineInfo> {

        private final RegionList.Region region;

        public SubLineAdapter(@NonNull Context context, List<LineInfo> dataList, RegionList.Region bindRegion) {
            super(context, R.layout.item_region_sub, R.id.tv_line_name, dataList);
            this.region = bindRegion;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Margins are adjusted only on a fresh inflate, so a recycled view is not halved
            // again; e.g. a topMargin of 16 gives container margins of 8 and icon start and end
            // margins of 16.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_region_sub, parent, false);
                ImageView iv_status = convertView.findViewById(R.id.iv_status);
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) ((View) iv_status.getParent()).getLayoutParams();
                mlp.bottomMargin = mlp.topMargin = (mlp.topMargin / 2);

                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) iv_status.getLayoutParams();
                llp.topMargin = llp.rightMargin = 0;
                llp.setMarginStart(2 * mlp.topMargin);
                llp.setMarginEnd(2 * mlp.topMargin);
                llp.gravity = Gravity.CENTER_VERTICAL;
            }
            // Hidden in every dialog row, whether freshly inflated or recycled.
            convertView.findViewById(R.id.ll_sub_bg).setVisibility(View.GONE);
            TextView lineName = convertView.findViewById(R.id.tv_line_name);
            ImageView ivIcon = convertView.findViewById(R.id.iv_line_icon);
            ImageView ivStatus = convertView.findViewById(R.id.iv_status);
            LineInfo region = getItem(position);
            long latency = TikAvailable.get().getLatencyOfLineId(region.id);
            lineName.setText(buildLatencyLabel(region.getName(), latency));
            RegionList.Region bindRegion = this.region;
            // Each row shows the bound region's icon and free or VIP badge; only the name and
            // latency differ per line.
            ImageLoader.loadUrlWithIcon(ivIcon, bindRegion.icon, bindRegion.iconRes);
            ivStatus.setImageResource(bindRegion.isFree ? R.drawable.ic_free : R.drawable.ic_vip);
            return convertView;
        }
    }

    /**
     * The line is null when a whole region is chosen and non-null when a line is chosen from the
     * dialog.
     */
    public interface LineSelectListener {
        void onLineSelected(RegionList.Region region, LineInfo line);
    }
}
