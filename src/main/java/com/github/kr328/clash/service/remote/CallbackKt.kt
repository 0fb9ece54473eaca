/*
 * Adapts between a raw IBinder and ClashManager.Callback2: each direction returns the object
 * unchanged when it already has the target type, otherwise wraps it.
 */
package com.github.kr328.clash.service.remote

import android.os.IBinder
import kotlin.reflect.KClass

fun IBinder.asInterface(kClass: KClass<ClashManager.Callback2>) : ClashManager.Callback2 {
    return when (this) {
        is ClashManager.Callback2 -> this
        else -> ICallback2Proxy(this)
    }
}

fun ClashManager.Callback2.asBinder() : IBinder {
    return when (this) {
        is IBinder -> this
        else -> ICallback2Delegate(this)
    }
}
