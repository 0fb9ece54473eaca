/*
 * Common view of a selectable entry: its backing region, display name and optional site details.
 */
package com.melnovio.common.line;

public interface SiteRegion {

    RegionList.Region getRegionData();

    String getRegionDisplayName();

    @Deprecated
    String getSiteName();

    String getSiteUrl();

    String getSiteIcon();

    @Deprecated
    String getSiteType();
}
