/*
 * Converts between IBinder and ClashManager, returning the object itself when it already matches,
 * otherwise wrapping it in a proxy or delegate.
 */
package com.github.kr328.clash.service.remote

import android.os.IBinder
import kotlin.reflect.KClass

fun IBinder.asInterface(kClass: KClass<ClashManager>) : ClashManager {
    return when (this) {
        is ClashManager -> this
        else -> IClashManagerProxy(this)
    }
}

fun ClashManager.asBinder() : IBinder {
    return when (this) {
        is IBinder -> this
        else -> IClashManagerDelegate(this)
    }
}
