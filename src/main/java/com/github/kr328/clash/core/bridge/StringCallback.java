package com.github.kr328.clash.core.bridge;

import android.os.RemoteException;

import androidx.annotation.Keep;
import androidx.annotation.p0;

/**
 * Kept so that code shrinking does not remove or rename it.
 */
@Keep
public interface StringCallback {
    /**
     * May throw RemoteException, so callers must handle it.
     */
    void call(@p0 String message) throws RemoteException;
}
