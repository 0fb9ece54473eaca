/*
 * Models a server response that lists countries, each an expandable list header whose child items
 * are its regions. Besides server-filled countries, static factories build one-region countries
 * for the free auto, fastest and beta regions that LineManager supplies. Once the sub-item list
 * has been built from the regions, it stays in use.
 */
package com.melnovio.common.line;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.tordevio.core.util.CollectionUtils;
import com.google.gson.annotations.Expose;
import com.melnovio.common.api.base.BaseResponse;
import com.melnovio.common.line.RegionList.Region;
import model.ApiModel;

import java.util.ArrayList;
import java.util.List;

public class CountryRegionLines extends BaseResponse {
    public static final int CATEGORY_ID_GAME = 4;
    public static final int CATEGORY_ID_STREAM = 3;

    /**
     * Server-provided country list; it stays null until a setter or deserializer fills it.
     */
    private List<Country> countries;

    public List<Country> getCountries() {
        return countries;
    }

    public void setCountries(List<Country> countries) {
        this.countries = countries;
    }

    /**
     * Acts as a level-0 expandable row with item type 0, while each Region child reports item type
     * 1.
     */
    public static class Country extends AbstractExpandableItem<Region> implements ApiModel, MultiItemEntity {
        private String country;
        private int countryID;//国家ID
        private String category;//类型
        private int categoryID;//类型ID
        private String name;//国家名称
        private String iconURL;//icon
        private boolean hasVip;//是否有VIP线路
        private boolean hasFree;//是否有免费线路
        private boolean needUdping;//是否需要Udping

        /**
         * Gson skips transient fields by default, so this drawable id is only set in code; 0 means
         * no local icon.
         */
        private transient int iconRes = 0;

        @Expose(deserialize = false, serialize = false)
        public Long bestLatency = null;

        @NonNull
        public static Country createAutoCountry(String name, Region region, boolean isFree, boolean isVip) {
            Country country = new Country();
            country.setName(name);
            country.setIconRes(region.iconRes);
            country.setRegions(new ArrayList<>());
            country.getRegions().add(region);
            country.setHasFree(isFree);
            country.setHasVip(isVip);
            return country;
        }

        @NonNull
        public static Country createFreeAutoCountry() {
            Region region = LineManager.getInstance().getFreeRegion();
            return createAutoCountry(region.getRegionDisplayName(), region, true, false);
        }

        @NonNull
        public static Country createAllAutoCountry() {
            Region region = LineManager.getInstance().getFastestRegion();
            return createAutoCountry(region.getRegionDisplayName(), region, false, true);
        }

        @Nullable
        public static Country getBetaCountry() {
            Region region = LineManager.getInstance().getBetaRegion();
            if (region == null) {
                return null;
            }
            if (!LineManager.getInstance().isBetaAllowed()) {
                return null;
            }
            Country country = new Country();
            country.setName(region.name);
            country.setRegions(new ArrayList<>());
            country.getRegions().add(region);
            country.setHasFree(region.isFree);
            // The VIP flag is the inverse of the region's free flag, so a beta country is either
            // free or VIP, never both.
            country.setHasVip(!region.isFree);
            return country;
        }

        /**
         * Source list for getSubItems; factories set it to a fresh single-element list.
         */
        private List<Region> regions;

        public void setIconRes(int iconRes) {
            this.iconRes = iconRes;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public int getCountryID() {
            return countryID;
        }

        public void setCountryID(int countryID) {
            this.countryID = countryID;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public int getCategoryID() {
            return categoryID;
        }

        public void setCategoryID(int categoryID) {
            this.categoryID = categoryID;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIconURL() {
            return iconURL;
        }

        public void setIconURL(String iconURL) {
            this.iconURL = iconURL;
        }

        public boolean isHasVip() {
            return hasVip;
        }

        public void setHasVip(boolean hasVip) {
            this.hasVip = hasVip;
        }

        public boolean isHasFree() {
            return hasFree;
        }

        public void setHasFree(boolean hasFree) {
            this.hasFree = hasFree;
        }

        public boolean isNeedUdping() {
            return needUdping;
        }

        public void setNeedUdping(boolean needUdping) {
            this.needUdping = needUdping;
        }

        public List<Region> getRegions() {
            return regions;
        }

        public void setRegions(List<Region> regions) {
            this.regions = regions;
        }

        @Override
        public int getItemType() {
            return 0;
        }

        @Override
        public int getLevel() {
            return 0;
        }

        @Override
        public List<Region> getSubItems() {
            if (CollectionUtils.isEmpty(mSubItems)) {
                mSubItems = new ArrayList<>(regions);
            }
            return mSubItems;
        }
    }
}
