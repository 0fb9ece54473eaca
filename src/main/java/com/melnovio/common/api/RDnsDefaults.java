package com.melnovio.common.api;

/**
 * Defaults of the connect-override ("psRDns") setting.
 */
public final class RDnsDefaults {
    private RDnsDefaults() {
    }

    /**
     * The domain a connect-override IP serves when the config names none: the primary API host.
     */
    public static String defaultNext() {
        return BestUrlManager.getPrimaryHost();
    }
}
