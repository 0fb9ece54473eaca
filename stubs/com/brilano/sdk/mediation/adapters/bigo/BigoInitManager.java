// Stand-in for the TopOn / AnyThink SDK under the com.brilano.sdk names: a load succeeds unless the placement id is empty; a show reports show, reward and close.
package com.brilano.sdk.mediation.adapters.bigo;

import com.brilano.sdk.core.api.ATInitMediation;

public class BigoInitManager extends ATInitMediation {
    private static final BigoInitManager INSTANCE = new BigoInitManager();

    public static BigoInitManager getInstance() {
        return INSTANCE;
    }
}
