package com.melnovio.common.ad.admob;

import androidx.annotation.NonNull;

import com.melnovio.common.ad.BaseAdLoader2;
import com.melnovio.common.ad.ExpiringAdLoader;
import com.melnovio.common.ad.entity.AdsInfo;

/**
 * Base class for AdMob loaders. The AdMob platform name serves as the debug info and as the first
 * part of every ad key.
 */
public abstract class AdmobAd extends ExpiringAdLoader {
    /**
     * Builds the ad key from platform, tag, scene and unit id.
     * 
     * @param adSourceBean the ad source bean
     * @return formatted ad key string
     */
    protected String buildAdKey(AdsInfo.AdListBean.AdSourceBean adSourceBean) {
        // Joins four parts with underscores. For example, tag "inter", scene "splash" and unit
        // "u1" give "<platform>_inter_splash_u1".
        return String.format("%s_%s_%s_%s", 
                            getDebugInfo(), 
                            getTag(), 
                            scene, 
                            adSourceBean.getUnit_id());
    }
    
    @Override
    public String getDebugInfo() {
        return AdmobAdHelper.getPlatformName();
    }

    protected AdmobAd(@NonNull BaseAdLoader2 listener, String scene) {
        super(listener, scene);
    }
}
