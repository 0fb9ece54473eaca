/*
 * Receives Binder transactions for the service side and routes them by TransactionCode. Each call
 * except the descriptor query first has its interface token checked against the package-name
 * descriptor. The call's arguments are then read from the Parcel and passed to action or
 * getValueFromAction. Apart from the descriptor query, only GetState writes a result into the
 * reply.
 */
package com.valtavo.base

import android.os.Binder
import android.os.IBinder
import android.os.Parcel

abstract class VPNBinder() : Binder(), VPNServiceInterface {
    // Always reports the package name; an assigned value is stored but never read.
    override var descriptor: String = ""
        get() = VPNServiceInterface.packageName

    init {
        // Registering this object under the descriptor lets callers in the same process get it
        // back through queryLocalInterface instead of a proxy.
        attachInterface(this, descriptor)
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean  =
        when (val transactionCode = TransactionCode.math(code)) {
            TransactionCode.INTERFACE_TRANSACTION -> {
                reply?.writeString(descriptor)
                true
            }
            TransactionCode.RegisterCallback -> {
                data.enforceInterface(descriptor)
                // The client's binder is wrapped so the service can later send events back to it
                // through VPNCallBackProxy transactions.
                val callBackInterface = VPNCallBackInterface.VPNCallBackProxy(data.readStrongBinder())
                action(transactionCode, callBackInterface)
                true
            }
            TransactionCode.UnregisterCallback -> {
                data.enforceInterface(descriptor)
                action(transactionCode)
                true
            }

            TransactionCode.Start -> {
                data.enforceInterface(descriptor)
                action(transactionCode, data.readString())
                true
            }
            TransactionCode.Stop -> {
                data.enforceInterface(descriptor)
                action(transactionCode)
                true
            }
            TransactionCode.Init -> {
                data.enforceInterface(descriptor)
                val arr = data.readArray(null)
                // The elvis operator binds before the comparison, so a null or empty array skips
                // the call. Only element 0 is used, and it must be a Class.
                if (arr?.size ?: 0 > 0) {
                    val itType = arr!![0] as Class<*>
                    action(transactionCode, itType)
                }
                true
            }
            TransactionCode.GetState -> {
                data.enforceInterface(descriptor)
                // A null result is sent to the caller as State.Error, so the reply always holds a
                // State after the no-exception marker.
                val response: VPNInterface.State = getValueFromAction(transactionCode) ?: VPNInterface.State.Error
                reply?.writeNoException()
                reply?.writeValue(response)
                true
            }
            else -> {
                super.onTransact(code, data, reply, flags)
            }
        }

    override fun asBinder(): IBinder = this;

}
