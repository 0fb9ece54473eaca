/*
 * Pairs a site (name, URL, icon) with a line region so a site entry can be listed and connected
 * like a region. The factories copy the region's name, free flag, region id and category id into
 * flat fields. getRegionData returns the Region given to a factory, or builds one lazily from
 * those flat fields when none was given.
 */
package com.melnovio.common.line;

import com.google.gson.annotations.SerializedName;
import com.melnovio.common.api.entity.SnsConfig;

import java.io.Serializable;

public class OpenUrlRegion implements Serializable, SiteRegion {
    /** 包装RegionList.Region，非必要请直接使用region */
    private RegionList.Region region;

    @SerializedName("siteName")
    private String siteName;
    @SerializedName("siteUrl")
    private String siteUrl;
    @SerializedName("siteIconUrl")
    private String siteIcon;

    /** @deprecated 现在没有用 */
    @Deprecated
    private String siteType;

    /** 列表显示的线路名称 */
    private String displayName;

    @SerializedName("region")
    private String regionName;
    @SerializedName("free")
    private boolean isFree;
    @SerializedName("regionId")
    private int regionId;
    @SerializedName("categoryId")
    private int categoryId;

    /**
     * Builds the Region once from the flat fields and caches it. The built region carries only
     * name, free flag, region id and category id; it has no code, lines or iconRes.
     */
    private void ensureRegion() {
        if (region == null) {
            region = new RegionList.Region();
            region.name = regionName;
            region.isFree = isFree;
            region.regionId = regionId;
            region.categoryId = categoryId;
        }
    }

    @Override
    public RegionList.Region getRegionData() {
        ensureRegion();
        return region;
    }

    /**
     * Has no Region, so getRegionData later builds one. It is always marked free, has no site
     * name, and uses the config name both as display name and as region name.
     */
    public static OpenUrlRegion fromSnsConfigV2(SnsConfig.V2 v2) {
        OpenUrlRegion re = new OpenUrlRegion();
        re.setDisplayName(v2.name);
        re.siteName = null;
        re.siteIcon = v2.icon;
        re.siteUrl = v2.url;
        re.region = null;
        re.regionName = v2.name;
        re.isFree = true;
        re.regionId = v2.regionId;
        re.categoryId = v2.categoryId;
        return re;
    }

    /**
     * Keeps the given region as is and uses the config name as both display name and site name.
     */
    public static OpenUrlRegion fromRegionAndSnsConfig(RegionList.Region region, SnsConfig.V1 snsV1) {
        OpenUrlRegion re = new OpenUrlRegion();
        re.setDisplayName(snsV1.name);
        re.siteName = snsV1.name;
        re.siteIcon = snsV1.icon;
        re.siteUrl = snsV1.url;
        re.region = region;
        re.regionName = region.name;
        re.isFree = region.isFree;
        re.regionId = region.regionId;
        re.categoryId = region.categoryId;
        return re;
    }

    /**
     * Sets no display name, so getRegionDisplayName returns null for objects made here.
     */
    public static OpenUrlRegion fromRegionAndSite(RegionList.Region region, String siteName, String url, String siteIcon) {
        OpenUrlRegion re = new OpenUrlRegion();
        re.siteName = siteName;
        re.siteIcon = siteIcon;
        re.siteUrl = url;
        re.region = region;
        re.regionName = region.name;
        re.isFree = region.isFree;
        re.regionId = region.regionId;
        re.categoryId = region.categoryId;
        return re;
    }

    @Override
    public String getSiteName() {
        return siteName;
    }

    @Override
    public String getSiteUrl() {
        return siteUrl;
    }

    @Override
    public String getSiteIcon() {
        return siteIcon;
    }

    @Override
    public String getSiteType() {
        return siteType;
    }

    /**
     * Returns only the stored display name and never falls back to the region name.
     */
    @Override
    public String getRegionDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
