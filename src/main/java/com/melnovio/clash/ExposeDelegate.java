/*
 * Adapts a ClockController to the ServiceClock interface: start forwards the context to its start2
 * method, and stop forwards a possibly null context to its stop method.
 */
package com.melnovio.clash;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.ext.clock.ClockController;
import com.github.kr328.clash.service.expose.ServiceClock;

public class ExposeDelegate implements ServiceClock {
    private final ClockController delegate;

    public ExposeDelegate(@NonNull ClockController delegate) {
        this.delegate = delegate;
    }

    @Override
    public void start(@NonNull Context context) {
        delegate.start2(context);
    }

    @Override
    public void stop(@Nullable Context context) {
        delegate.stop(context);
    }
}
