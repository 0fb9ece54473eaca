// Stand-in for the TopOn / AnyThink SDK under the com.brilano.sdk names: a load succeeds unless the placement id is empty; a show reports show, reward and close.
package com.brilano.sdk.core.api;

public class ATAdInfo {
    private final String placementId;
    private final String showId;
    private final String showCustomExt;

    public ATAdInfo(String placementId, String showId, String showCustomExt) {
        this.placementId = placementId;
        this.showId = showId;
        this.showCustomExt = showCustomExt;
    }

    /** 35: the TopOn cross-promotion network, the one this stand-in fills from. */
    public int getNetworkFirmId() {
        return 35;
    }

    public String getNetworkPlacementId() {
        return placementId;
    }

    public String getAdsourceId() {
        return placementId;
    }

    public String getShowId() {
        return showId;
    }

    public String getShowCustomExt() {
        return showCustomExt;
    }
}
