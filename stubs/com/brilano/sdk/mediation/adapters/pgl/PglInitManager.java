// Stand-in for the TopOn / AnyThink SDK under the com.brilano.sdk names: a load succeeds unless the placement id is empty; a show reports show, reward and close.
package com.brilano.sdk.mediation.adapters.pgl;

import com.brilano.sdk.core.api.ATInitMediation;

public class PglInitManager extends ATInitMediation {
    private static final PglInitManager INSTANCE = new PglInitManager();

    public static PglInitManager getInstance() {
        return INSTANCE;
    }
}
