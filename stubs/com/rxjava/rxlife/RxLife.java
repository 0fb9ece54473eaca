// Stand-in for RxLife (com.rxjava.rxlife, not served): ends a subscription when its owner is destroyed or its view detached.
package com.rxjava.rxlife;

import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

public final class RxLife {
    private RxLife() {
    }

    public static <T> RxConverter<T> as(LifecycleOwner owner) {
        return new RxConverter<>(new LifecycleScope(owner, Lifecycle.Event.ON_DESTROY));
    }

    public static <T> RxConverter<T> as(View view) {
        return new RxConverter<>(new ViewScope(view));
    }
}
