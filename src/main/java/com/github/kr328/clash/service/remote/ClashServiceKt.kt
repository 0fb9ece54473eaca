/*
 * Converts between IBinder and ClashService2; the KClass argument is never read and only selects
 * this overload of asInterface.
 */
package com.github.kr328.clash.service.remote

import android.os.IBinder
import kotlin.reflect.KClass

fun IBinder.asInterface(kClass: KClass<ClashService2>) : ClashService2 {
    return when (this) {
        is ClashService2 -> this
        else -> IClashServiceProxy(this)
    }
}

fun ClashService2.asBinder() : IBinder {
    return when (this) {
        is IBinder -> this
        else -> IClashServiceDelegate(this)
    }
}
