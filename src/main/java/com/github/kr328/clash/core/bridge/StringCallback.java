/*
 * Callback that receives a possibly null string; @Keep stops code shrinking from removing or
 * renaming it.
 */
package com.github.kr328.clash.core.bridge;

import android.os.RemoteException;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

@Keep
public interface StringCallback {
    void call(@Nullable String message) throws RemoteException;
}
