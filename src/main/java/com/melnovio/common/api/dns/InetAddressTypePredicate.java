package com.melnovio.common.api.dns;

import j$.util.function.Predicate$_CC;

import java.net.InetAddress;
import java.util.function.Predicate;

public final class InetAddressTypePredicate implements Predicate {
    public final Class type;

    public InetAddressTypePredicate(Class type) {
        this.type = type;
    }

    public Predicate and(Predicate predicate) {
        return Predicate$_CC.$default$and(this, predicate);
    }

    public Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    public Predicate or(Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }

    @Override
    public final boolean test(Object obj) {
        // Same check as InetAddressTypeFunction but returns a primitive boolean; a non-InetAddress
        // argument throws ClassCastException.
        return this.type.isInstance((InetAddress) obj);
    }
}
