/*
 * Models the region list response: regions grouped per category plus a flat region list. Region is
 * an entry that also works as a list item and a SiteRegion. System regions (free auto, fastest,
 * internal beta) use their own lines list; every other region asks LineManager for its lines by
 * region id. The line-picking methods sort that list in place, then filter it by protocol,
 * availability, TikAvailable's bad-line state and, for connecting, the user's VIP status.
 */
package com.melnovio.common.line;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.ResourceUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.R;
import com.melnovio.common.line.available.TikAvailable;
import com.melnovio.common.line.available.UdpingResult;
import com.melnovio.common.line.entity.LineInfo;
import com.melnovio.common.user.UserManager;
import model.ApiModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@Keep
public class RegionList extends BaseResponse {

    /**
     * Regions grouped by category; regionLines holds regions without grouping.
     */
    public List<RegionCategory> categoryLines;
    public List<Region> regionLines;

    @Keep
    public static class RegionCategory implements ApiModel {
        public String category;
        public int categoryID;
        public List<Region> regions;
    }

    /**
     * Equality, hashing and ordering all use regionId only.
     */
    @Keep
    public static class Region implements ApiModel, SiteRegion, Cloneable, Comparable<Region>, MultiItemEntity {
        private static final String CODE_AUTO = "Auto";
        private static final String CODE_FASTEST = "Fastest";
        public static final String CODE_NAME_FreeAuto = "Free Location";
        public static final String CODE_NAME_Fastest = "Fastest Location";
        /**
         * Both auto regions share id -1; the code field tells the free one from the fastest one.
         */
        private static final int REGION_ID_AUTO = -1;
        private static final int REGION_ID_INTERNAL_BETA = -2;

        /**
         * Equal to "Auto" or "Fastest" only for the auto regions made by the factories below.
         */
        public String code;
        @SerializedName("region")
        public String name;
        public int regionId;
        public int categoryId;
        @SerializedName("iconUrl")
        public String icon;
        @SerializedName("free")
        public boolean isFree;
        /**
         * Read by getRegionLines only for system regions; other regions ignore it and use
         * LineManager's list.
         */
        public CopyOnWriteArrayList<LineInfo> lines;
        public boolean isOffline;
        public boolean isSelected;
        public boolean isFirst, isLast;

        /**
         * 用户当前选中的线路ID，没有就是NULL
         */
        private Integer preferredLineId = null;
        /**
         * Reported by getPreferredLineName only while preferredLineId is not null.
         */
        private String preferredLineName = null;

        @Expose(deserialize = false, serialize = false)
        public Long bestLatency = null;

        /**
         * Transient, so Gson leaves it at 0 and only the factories set a drawable.
         */
        public transient int iconRes = 0;

        public Region() {

        }

        /**
         * Free auto region: code "Auto", id -1, free, with an empty thread-safe line list to be
         * filled elsewhere.
         */
        @NonNull
        public static Region createFreeRegion() {
            Region freeRegion = new Region();
            freeRegion.code = CODE_AUTO;
            freeRegion.name = ResourceUtils.getString(R.string.free_location);
            freeRegion.iconRes = R.drawable.ic_smart_location;
            freeRegion.regionId = REGION_ID_AUTO;
            freeRegion.lines = new CopyOnWriteArrayList<>();
            freeRegion.isFree = true;
            return freeRegion;
        }

        /**
         * Fastest region: code "Fastest", id -1, not free, with its own empty line list.
         */
        @NonNull
        public static Region createFastestRegion() {
            Region allRegion = new Region();
            allRegion.code = CODE_FASTEST;
            allRegion.name = ResourceUtils.getString(R.string.fastest_location);
            allRegion.iconRes = R.mipmap.ic_fastest_location;
            allRegion.regionId = REGION_ID_AUTO;
            allRegion.lines = new CopyOnWriteArrayList<>();
            allRegion.isFree = false;
            return allRegion;
        }

        public Region(String name) {
            this.name = name;
        }

        /**
         * Checks only code, so a region with code "Auto" but another id still counts as auto and
         * as system.
         */
        public boolean isAuto() {
            return CODE_AUTO.equals(code) || CODE_FASTEST.equals(code);
        }

        /**
         * Needs both the "Auto" code and id -1.
         */
        public boolean isFreeAuto() {
            return CODE_AUTO.equals(code) && regionId == REGION_ID_AUTO;
        }

        public boolean isFastestAuto() {
            return CODE_FASTEST.equals(code) && regionId == REGION_ID_AUTO;
        }

        /**
         * 是否是开发者搞得内部测试区域（Beta线路区域），
         * 内部测试时使用，正常在用户侧应该屏蔽此内容
         */
        public boolean isInternalBeta() {
            return regionId == REGION_ID_INTERNAL_BETA;
        }

        /**
         * 是否是系统内部Region
         * 包括Auto（Free线路选择）, Fastest（最快线路选择）,
         * 包括内部测试线路（开发者自己用）
         */
        public boolean isSystem() {
            return isAuto() || isInternalBeta();
        }

        /**
         * A protocol string equal to "SSW" is what the line filters treat as websocket.
         */
        private boolean isWs(String protocol) {
            return "SSW".equals(protocol);
        }

        public static boolean isRegionAuto(int regionId) {
            return regionId == REGION_ID_AUTO;
        }

        /**
         * Stricter than isAuto: it also requires id -1 and returns false for null.
         */
        public static boolean isRegionAuto(Region region) {
            return region != null && region.isAuto() && (region.regionId == REGION_ID_AUTO);
        }

        /**
         * Example: the fastest region returns "Fastest Location". A normal region with preferred
         * line "Tokyo-2" returns that line name, and with no preferred line it returns its name.
         */
        public String getCodeName() {
            if (isRegionAuto(this)) {
                return isFreeAuto() ? CODE_NAME_FreeAuto : CODE_NAME_Fastest;
            }
            String preferredLineName = getPreferredLineName();
            if (!TextUtils.isEmpty(preferredLineName)) {
                return preferredLineName;
            }
            return name;
        }

        @Override
        public int getItemType() {
            return 1;
        }

        //获取支持udp的线路
        public Map<Integer, UdpingResult> getUdpingResult() {
            // Keyed by line id; only non-null lines with a positive udping port and a stored
            // result are included. An empty or null line list gives an empty map.
            Map<Integer, UdpingResult> udingResults = new HashMap<>();
            List<LineInfo> regionLine = getRegionLines();
            if (CollectionUtils.isNotEmpty(regionLine)) {
                for (LineInfo info : regionLine) {
                    if (info != null && info.udpingPort > 0 && info.getUdpingResult() != null) {
                        LogUtils.d("udpingResult line is => " + info.toString());
                        udingResults.put(info.id, info.getUdpingResult());
                    }
                }
            } else {
                LogUtils.w("getAvailableIds but region line is null");
            }
            return udingResults;
        }


        /**
         * Sorts the shared line list in place first, so returned ids follow LineInfoComparator order.
         */
        public List<Integer> getAvailableIds(String protocol) {
            List<Integer> availableIds = new LinkedList<>();
            List<LineInfo> regionLine = getRegionLines();
            if (CollectionUtils.isNotEmpty(regionLine)) {
                sortLine(regionLine);
                for (LineInfo info : regionLine) {
                    if (info == null) {
                        continue;
                    }
                    //如果选择的是websocket协议，需要先排除不支持ws的线路
                    if (isWs(protocol) && !info.supportWs()) {
                        continue;
                    }
                    // A line is kept only if it is available, has lost <= 0 and TikAvailable does
                    // not mark it bad.
                    if (!info.isAvailable() || !(info.lost <= 0) || TikAvailable.get().isBadLine(info.id)) {
                        LogUtils.i("ignore line " + info + " | isBad => " + TikAvailable.get().isBadLine(info.id));
                        continue;
                    }
                    LogUtils.d("good line is => " + info.toString());
                    availableIds.add(info.id);
                }
            } else {
                LogUtils.w("getAvailableIds but region line is null");
            }
            // Example: 14 qualifying lines give the first 10 in sorted order, returned as a
            // subList view of the LinkedList.
            if (availableIds.size() > 10) {
                LogUtils.i("sublist ==> ");
                availableIds = availableIds.subList(0, 10);
            }
            return availableIds;
        }

        /**
         * The inverse of getAvailableIds: it collects ids of lines rejected as unavailable, lossy
         * or bad, after the same sort and websocket filter, and caps the result at 10.
         */
        public List<Integer> getUnAvailableIds(String protocol) {
            List<Integer> availableIds = new LinkedList<>();
            List<LineInfo> regionLine = getRegionLines();
            if (CollectionUtils.isNotEmpty(regionLine)) {
                sortLine(regionLine);
                for (LineInfo info : regionLine) {
                    if (info == null) {
                        continue;
                    }
                    //如果选择的是websocket协议，需要先排除不支持ws的线路
                    if (isWs(protocol) && !info.supportWs()) {
                        continue;
                    }
                    if (!info.isAvailable() || !(info.lost <= 0) || TikAvailable.get().isBadLine(info.id)) {
                        LogUtils.i("ignore line " + info + " | isBad => " + TikAvailable.get().isBadLine(info.id));
                        availableIds.add(info.id);
                        continue;
                    }
                    LogUtils.d("good line is => " + info.toString());
                }
            } else {
                LogUtils.w("getAvailableIds but region line is null");
            }
            if (availableIds.size() > 10) {
                LogUtils.i("sublist ==> ");
                availableIds = availableIds.subList(0, 10);
            }
            return availableIds;
        }


        /**
         * 是否支持WS
         */
        public boolean supportWs() {
            // True as soon as any line supports websocket; false for a null or empty list.
            List<LineInfo> regionLine = getRegionLines();
            if (CollectionUtils.isNotEmpty(regionLine)) {
                for (LineInfo info : regionLine) {
                    if (info.supportWs()) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * hasGame, hasNormal and hasStreaming each return true on the first line that matches
         * their type, and false when the list is null or empty.
         */
        public boolean hasGame() {
            List<LineInfo> regionLine = getRegionLines();
            if (CollectionUtils.isNotEmpty(regionLine)) {
                for (LineInfo info : regionLine) {
                    if (info.isGameLine()) {
                        return true;
                    }
                }
            }
            return false;
        }

        //存在普通写线路
        public boolean hasNormal() {
            List<LineInfo> regionLine = getRegionLines();
            if (CollectionUtils.isNotEmpty(regionLine)) {
                for (LineInfo info : regionLine) {
                    if (info.isNormalLine()) {
                        return true;
                    }
                }
            }
            return false;
        }

        //流媒体线路
        public boolean hasStreaming() {
            List<LineInfo> regionLine = getRegionLines();
            if (CollectionUtils.isNotEmpty(regionLine)) {
                for (LineInfo info : regionLine) {
                    if (info.isMediaLine()) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Linear scan returning the first line with a matching id; it logs a warning and returns
         * null when there is none.
         */
        public LineInfo getLineById(int lineId) {
            List<LineInfo> regionLine = getRegionLines();
            if (CollectionUtils.isNotEmpty(regionLine)) {
                for (LineInfo info : regionLine) {
                    if (info.id == lineId) {
                        return info;
                    }
                }
            }
            LogUtils.w("getLineById but get null lineId => " + lineId);
            return null;
        }

        /**
         * Returns the first line after sorting, without checking availability, VIP or bad state;
         * null when the list is null or empty.
         */
        public LineInfo getBestLine() {
            List<LineInfo> regionLine = getRegionLines();
            if (CollectionUtils.isNotEmpty(regionLine)) {
                sortLine(regionLine);
                for (LineInfo info : regionLine) {
                    return info;
                }
            }
            return null;
        }

        /**
         * Goes through lines in comparator order and returns the first one that passes the VIP,
         * websocket and bad-line checks, in that order; null if none passes.
         */
        public LineInfo getBestConnectLine(String protocol) {
            List<LineInfo> regionLine = getRegionLines();
            if (CollectionUtils.isNotEmpty(regionLine)) {
                sortLine(regionLine);
                for (LineInfo info : regionLine) {
                    // Non-VIP users can only get free lines.
                    if (!UserManager.getInstance().isVip() && !info.isFree) {
                        LogUtils.i("getLine but not free");
                        continue;
                    }
                    //如果选择的是websocket协议，需要先排除不支持ws的线路
                    if (isWs(protocol) && !info.supportWs()) {
                        LogUtils.i("is websocket protocol and info not support ws line => " + info.name);
                        continue;
                    }
                    if (TikAvailable.get().isBadLine(info.id)) {
                        LogUtils.i("is bad line => " + info.toString());
                        continue;
                    }
                    return info;
                }
            }
            return null;
        }

        /**
         * System regions return their own field, which may be null; other regions get
         * LineManager's list for this region id.
         */
        private List<LineInfo> getRegionLines() {
            if (isSystem()) {
                return lines;//直接返回本身相关的线路
            }
            return LineManager.getInstance().getRegionLines(regionId);
        }

        /**
         * Has LineManager reapply its cached result to each of this region's lines.
         */
        public void resetResult() {
            List<LineInfo> regionLine = getRegionLines();
            if (CollectionUtils.isNotEmpty(regionLine)) {
                for (LineInfo info : regionLine) {
                    LineManager.getInstance().applyCachedResult(info);
                }
            }
        }

        /**
         * Any exception from sorting is logged and swallowed, so callers carry on with the list in
         * whatever order it then has.
         */
        private void sortLine(List<LineInfo> regionLine) {
            try {
                Collections.sort(regionLine, new LineInfo.LineInfoComparator());
            } catch (Exception e) {
                LogUtils.w("Arrays sort error!!!! e => " + e);
            }
        }

        @NonNull
        @Override
        public Region clone() {
            Region region = null;
            try {
                region = (Region) super.clone();
            } catch (CloneNotSupportedException e) {
                LogUtils.w("CloneNotSupportedException => " + e);
            }
            return region;
        }

        @Override
        public int compareTo(Region region) {
            if (region != null) {
                return Integer.compare(region.regionId, regionId);
            }
            return -1;
        }

        @Override
        public Region getRegionData() {
            return this;
        }

        @Override
        public String getRegionDisplayName() {
            // Free auto is checked before isAuto, because isAuto is also true for the free region.
            if (isFreeAuto()) {
                return ResourceUtils.getString(R.string.free_location);
            }
            if (isAuto()) {
                return ResourceUtils.getString(R.string.fastest_location);
            }
            return name;
        }

        /**
         * A plain region has no site, so all four site getters return null.
         */
        @Override
        public String getSiteName() {
            return null;
        }

        @Override
        public String getSiteUrl() {
            return null;
        }

        @Override
        public String getSiteIcon() {
            return null;
        }

        @Override
        public String getSiteType() {
            return null;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (!(obj instanceof Region)) {
                return false;
            }
            return regionId == ((Region) obj).regionId;
        }

        @Override
        public int hashCode() {
            return regionId;
        }

        @NonNull
        @Override
        public String toString() {
            return "Region{" +
                    "name='" + name + '\'' +
                    ", regionId='" + regionId + '\'' +
                    ", isFree=" + isFree +
                    '}';
        }

        public Integer getPreferredLineId() {
            return preferredLineId;
        }

        @Nullable
        public String getPreferredLineName() {
            if (preferredLineId == null) {
                return null;
            }
            return preferredLineName;
        }

        /**
         * A null argument clears both the preferred id and the preferred name.
         */
        public void setPreferredLine(@Nullable LineInfo info) {
            if (info == null) {
                //移除
                preferredLineId = null;
                preferredLineName = null;
            } else {
                preferredLineId = info.id;
                preferredLineName = info.name;
            }
        }

        /**
         * Copies the raw fields, including a name whose id is null, which getPreferredLineName
         * then hides.
         */
        public void copyPreferredFrom(@NonNull Region region) {
            preferredLineId = region.preferredLineId;
            preferredLineName = region.preferredLineName;
        }
    }
}
