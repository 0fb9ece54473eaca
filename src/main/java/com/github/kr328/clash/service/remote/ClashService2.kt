/*
 * Service entry point whose only call hands out the ClashManager.
 */
package com.github.kr328.clash.service.remote

import android.os.RemoteException

interface ClashService2 {
    @Throws(RemoteException::class)
    fun getManager() : ClashManager
}
