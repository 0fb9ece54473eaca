/*
 * Defines the callback channel from a service back to its client over Binder. VPNCallBackProxy
 * writes an Event's argument into a Parcel under the callback descriptor and transacts on the
 * remote binder, waiting for the reply. VPNCallBackBinder checks that token, reads the argument
 * and hands it to eventAction. Status carries one value of any type inside an array, and VPNInfo
 * carries a String.
 */
package com.valtavo.base

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

interface VPNCallBackInterface: IInterface {
    enum class Event(var code: Int) {
        INTERFACE_TRANSACTION(IBinder.INTERFACE_TRANSACTION),
        Status(IBinder.FIRST_CALL_TRANSACTION + 0),
        VPNInfo(IBinder.FIRST_CALL_TRANSACTION + 1),
        ;
        companion object {
            /**
             * Returns the Event whose code equals the transaction code; first() throws
             * NoSuchElementException when no Event matches.
             */
            fun mach(code:Int): Event = Event.values().filter { it.code == code }.first()
        }
    }

    companion object {
        var descriptor: String = VPNServiceInterface.packageName + ".callBack"
    }

    fun eventAction(event: Event, obj: Any);

    abstract class VPNCallBackBinder() : Binder(), VPNCallBackInterface {
        init {
            attachInterface(this, descriptor)
        }

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean =
            when (val event = Event.mach(code)) {
                Event.INTERFACE_TRANSACTION -> {
                    reply?.writeString(descriptor)
                    true
                }
                Event.Status -> {
                    data.enforceInterface(descriptor)
                    // singleOrNull yields null for an empty or multi-element array, so eventAction
                    // only runs when exactly one value arrived, as the proxy sends.
                    val en = data.readArray(null)?.singleOrNull()
                    en?.let {
                        eventAction(event, it)
                    }
                    reply?.writeNoException()
                    true
                }

                Event.VPNInfo -> {
                    data.enforceInterface(descriptor)
                    data.readString()?.let {
                        eventAction(event, it)
                    }
                    reply?.writeNoException()
                    true
                }
            }
        override fun asBinder(): IBinder = this
    }

    class VPNCallBackProxy(iBinder: IBinder) : VPNCallBackInterface {
        private var mRemote: IBinder? = iBinder

        override fun asBinder(): IBinder? {
            return mRemote;
        }

        override fun eventAction(event: Event, obj: Any) {
            val data = Parcel.obtain()
            data.writeInterfaceToken(descriptor)
            when (event) {
                Event.Status -> {
                    // Wrapping the value in an array lets writeArray marshal any type that
                    // Parcel.writeValue supports.
                    val args = arrayOf(obj)
                    val reply = Parcel.obtain()
                    try {
                        data.writeArray(args)
                        // Flag 0 makes the call wait for the reply, and readException rethrows any
                        // exception the receiving side recorded.
                        mRemote?.transact(event.code, data, reply, 0)
                        reply.readException()
                    } finally {
                        reply.recycle()
                        data.recycle()
                    }
                }
                Event.VPNInfo -> {
                    val reply = Parcel.obtain()
                    try {
                        // The cast throws ClassCastException for values that are not Strings, and
                        // the finally block still recycles both parcels.
                        data.writeString(obj as String)
                        mRemote?.transact(event.code, data, reply, 0)
                        reply.readException()
                    } finally {
                        reply.recycle()
                        data.recycle()
                    }
                }
                else -> {}
            }


        }

    }
}
