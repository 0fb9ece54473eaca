/*
 * A quick-connect scene that always refuses, so no open counting, jump-main check or ad request
 * happens.
 */
package com.melnovio.common.ad.scene;

import com.melnovio.common.ad.RequestContext;

public class DisabledQuickConnectScene extends QuickConnectScene {
    @Override
    public boolean shouldShowQuickConnectAd(RequestContext ctx) {
        return false;
    }
}
