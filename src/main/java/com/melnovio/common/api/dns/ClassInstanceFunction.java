/*
 * A Function that maps any object to Boolean.TRUE when it is an instance of the class given at
 * construction, and to Boolean.FALSE otherwise; andThen and compose only forward to Function's
 * defaults.
 */
package com.melnovio.common.api.dns;

import java.util.function.Function;

public final class ClassInstanceFunction implements Function {
    public final Class type;

    public ClassInstanceFunction(Class cls) {
        this.type = cls;
    }

    public Function andThen(Function function) {
        return Function.super.andThen(function);
    }

    @Override
    public final Object apply(Object obj) {
        // Class.isInstance returns false for null, so a null argument yields FALSE.
        return Boolean.valueOf(this.type.isInstance(obj));
    }

    public Function compose(Function function) {
        return Function.super.compose(function);
    }
}
