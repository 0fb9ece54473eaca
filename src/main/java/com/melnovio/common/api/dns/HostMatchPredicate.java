/*
 * A Predicate that captures a DnsConfig and a host name and tests each DnsConfig.DnsRecordItem by
 * delegating to DnsConfig.matchesHost; and, negate and or only forward to Predicate's defaults.
 */
package com.melnovio.common.api.dns;

import java.util.function.Predicate;

public final class HostMatchPredicate implements Predicate {
    public final DnsConfig config;
    public final String host;

    public HostMatchPredicate(DnsConfig config, String host) {
        this.config = config;
        this.host = host;
    }

    public Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    public Predicate negate() {
        return Predicate.super.negate();
    }

    public Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    @Override
    public final boolean test(Object obj) {
        // Arguments of any other type throw ClassCastException.
        return DnsConfig.matchesHost(this.config, this.host, (DnsConfig.DnsRecordItem) obj);
    }
}
