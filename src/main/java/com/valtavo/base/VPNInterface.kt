/*
 * Turns calls to action into Binder transactions against a remote VPN service. RegisterCallback,
 * UnregisterCallback, Start, Stop and Init are sent one-way through oneWayTransact, which writes
 * the interface token, lets a lambda fill the parcel and recycles it afterwards. GetState and
 * VPNInfo go through replayTransact and return the value read from the reply. The companion init
 * reuses the binder's local interface when it is a VPNInterface, and otherwise wraps the binder.
 */
package com.valtavo.base

import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException

class VPNInterface(private var mRemote: IBinder) : VPNServiceInterface {
    private var packageName = VPNServiceInterface.packageName
    private var descriptorValue = ""

    // The interface token is always the package name; the stored value is not read back.
    override var descriptor: String
        get() = packageName
        set(value) {
            descriptorValue = value
        }

    /**
     * state
     */
    enum class State(var code: Int) {
        Init(0),
        Connecting(1),
        Connected(2),
        Stopping(3),
        Stopped(4),
        Error(5), Dead(6);

        companion object {
            fun match(code: Int): State {
                // single() throws when no constant has the code, so match(7) throws instead of
                // returning null.
                return values().filter { it.code == code }.single()
            }
        }
    }

    override fun action(code: VPNServiceInterface.TransactionCode, value: Any?): Any? {

        return when(code){
            VPNServiceInterface.TransactionCode.RegisterCallback -> {
                try {
                    var callback = value as VPNCallBackInterface
                    oneWayTransact(VPNServiceInterface.TransactionCode.RegisterCallback){ p -> run {
                        p.writeStrongBinder(callback.asBinder())
                    } }
                } catch (e: RemoteException) {
                    e.toString()
                }
                null
            }
            VPNServiceInterface.TransactionCode.UnregisterCallback -> {
                try {
                    oneWayTransact(VPNServiceInterface.TransactionCode.UnregisterCallback){ }
                } finally {
                }
                null
            }
            VPNServiceInterface.TransactionCode.Start -> {
                try {
                    // The configuration string is the only payload after the interface token.
                    var json = value as String
                    oneWayTransact(VPNServiceInterface.TransactionCode.Start){ p -> run {
                        p.writeString(json)
                    } }
                } finally {
                }
                null
            }
            VPNServiceInterface.TransactionCode.Stop -> {
                try {
                    oneWayTransact(VPNServiceInterface.TransactionCode.Stop){ }
                } finally {
                }
                null
            }
            VPNServiceInterface.TransactionCode.Init -> {
                try {
                    var mainCls = value as Class<*>
                    oneWayTransact(VPNServiceInterface.TransactionCode.Init){ p -> run {
                        // The class is written as a one-element array, so the service reads it
                        // back as an array.
                        p.writeArray(arrayOf(mainCls))
                    } }
                } catch (e: RemoteException) {
                    e.toString()
                }
                null
            }
            VPNServiceInterface.TransactionCode.GetState -> {
                try {
                    // The data lambda only returns 0 and writes nothing to the parcel. The first
                    // reply value is read with a null class loader and returned uncast.
                    replayTransact(mRemote,code,{0},{p -> p.readValue(null)})
               } catch (e: RemoteException) {
                    e.toString()
                   // If the remote call fails, the caller sees State.Error instead of an
                   // exception.
                   State.Error
                }
            }
            VPNServiceInterface.TransactionCode.VPNInfo -> {
                try {
                    replayTransact(mRemote,code,{0},{p -> p.readValue(null)})
                } catch (e: RemoteException) {
                    e.toString()
                    null
                }
            }
            else -> null
        }
    }

    override fun asBinder(): IBinder {
        return mRemote
    }

    fun<T> oneWayTransact(code: VPNServiceInterface.TransactionCode, dataWrite:(data: Parcel) -> T) {
        val parcel = Parcel.obtain()
        try {
            // The token must come before the payload so the service can check it. The descriptor
            // getter always yields packageName.
            parcel.writeInterfaceToken(descriptor)
            dataWrite(parcel)
            // FLAG_ONEWAY with a null reply returns without waiting, so no result reaches the
            // caller.
            mRemote.transact(code.code, parcel, null, IBinder.FLAG_ONEWAY)
        } finally {
            // This runs even when transact throws, so the parcel is always released.
            parcel.recycle()
        }
    }

    companion object {
        fun init(iBinder: IBinder): VPNInterface {
            // This returns a local object only when the binder lives in this process and was
            // attached under this descriptor.
            var ii = iBinder.queryLocalInterface(VPNServiceInterface.packageName);
            if ( ii is VPNInterface)  return ii
            return VPNInterface(iBinder)
        }
    }
}
