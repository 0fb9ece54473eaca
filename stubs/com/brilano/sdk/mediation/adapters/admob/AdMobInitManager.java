// Stand-in for the TopOn / AnyThink SDK under the com.brilano.sdk names: a load succeeds unless the placement id is empty; a show reports show, reward and close.
package com.brilano.sdk.mediation.adapters.admob;

import com.brilano.sdk.core.api.ATInitMediation;

public class AdMobInitManager extends ATInitMediation {
    private static final AdMobInitManager INSTANCE = new AdMobInitManager();

    public static AdMobInitManager getInstance() {
        return INSTANCE;
    }
}
