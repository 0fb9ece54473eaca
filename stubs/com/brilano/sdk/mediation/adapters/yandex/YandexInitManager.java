// Stand-in for the TopOn / AnyThink SDK under the com.brilano.sdk names: a load succeeds unless the placement id is empty; a show reports show, reward and close.
package com.brilano.sdk.mediation.adapters.yandex;

import com.brilano.sdk.core.api.ATInitMediation;

public class YandexInitManager extends ATInitMediation {
    private static final YandexInitManager INSTANCE = new YandexInitManager();

    public static YandexInitManager getInstance() {
        return INSTANCE;
    }
}
