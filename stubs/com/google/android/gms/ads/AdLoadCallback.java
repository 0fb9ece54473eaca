// Stand-in for the Google Mobile Ads SDK (play-services-ads): a load succeeds unless the unit id is empty; a show reports shown, reward and closed.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
