/*
 * A Function that returns Boolean.TRUE when its InetAddress argument is an instance of the
 * captured class, such as Inet4Address or Inet6Address.
 */
package com.melnovio.common.api.dns;

import java.net.InetAddress;
import java.util.function.Function;

public final class InetAddressTypeFunction implements Function {
    public final Class type;

    public InetAddressTypeFunction(Class type) {
        this.type = type;
    }

    public Function andThen(Function function) {
        return Function.super.andThen(function);
    }

    @Override
    public final Object apply(Object obj) {
        // Non-InetAddress arguments throw ClassCastException; null passes the cast and yields
        // FALSE.
        return Boolean.valueOf(this.type.isInstance((InetAddress) obj));
    }

    public Function compose(Function function) {
        return Function.super.compose(function);
    }
}
