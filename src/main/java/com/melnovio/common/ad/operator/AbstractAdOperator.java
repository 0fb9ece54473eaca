/*
 * Base for the reward operators, adding a scan of the ads list for a given format that is loading
 * or ready.
 */
package com.melnovio.common.ad.operator;

import com.melnovio.common.ad.AdUnit;
import com.melnovio.common.ad.BaseAdLoader2;

import java.util.Iterator;

public abstract class AbstractAdOperator extends BaseAdLoader2 {

    public abstract boolean hasLoadedRewardAd();

    /**
     * Stamps each visited ad with one shared time and returns at the first match, so later ads
     * stay unstamped. Matching is case-sensitive, an empty list gives false, and adType must be
     * non-null.
     */
    public boolean hasLoadedAd(String adType) {
        Iterator<AdUnit> iterator = ads.iterator();
        long now = System.currentTimeMillis();
        while (iterator.hasNext()) {
            AdUnit ad = iterator.next();
            setLoadTime(ad, now);
            if (ad.getAdSource() != null) {
                if (adType.equals(ad.getAdSource().getAd_type())) {
                    if (ad.isLoading() || ad.isReady()) {
                        return true;
                    }
                }
            }

        }
        return false;
    }
}
