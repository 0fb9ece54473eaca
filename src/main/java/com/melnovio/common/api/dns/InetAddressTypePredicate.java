/*
 * A Predicate over InetAddress values that passes those of the captured class, so
 * Inet4Address.class keeps only IPv4 addresses; and, negate and or forward to the defaults.
 */
package com.melnovio.common.api.dns;

import java.net.InetAddress;
import java.util.function.Predicate;

public final class InetAddressTypePredicate implements Predicate {
    public final Class type;

    public InetAddressTypePredicate(Class type) {
        this.type = type;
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
        // Null passes the cast and tests false; other types throw ClassCastException.
        return this.type.isInstance((InetAddress) obj);
    }
}
