// Stand-in for the Yandex Mobile Ads SDK: a load succeeds unless the ad unit id is empty; a show reports shown, impression, reward and dismissed.
package com.yandex.mobile.ads.common;

public class AdRequestConfiguration {
    private final String adUnitId;

    private AdRequestConfiguration(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public static final class Builder {
        private final String adUnitId;

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder setBiddingData(String biddingData) {
            return this;
        }

        public AdRequestConfiguration build() {
            return new AdRequestConfiguration(adUnitId);
        }
    }
}
