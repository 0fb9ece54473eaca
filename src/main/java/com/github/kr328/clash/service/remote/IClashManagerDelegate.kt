/*
 * Binder stub that receives IPC transactions for the IClashManager interface, reads each call's
 * arguments from the incoming Parcel and passes them to a ClashManager, then writes the outcome
 * into the reply Parcel. The class delegates every ClashManager member to impl, so the calls made
 * inside onTransact reach impl unless a subclass overrides them. Each handled branch follows the
 * same order: refuse when there is no reply parcel, check the interface token, read arguments,
 * call, write the no-exception marker, then write any result. The caller must write arguments in
 * exactly the order and encoding each branch reads them.
 */
package com.github.kr328.clash.service.remote

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.ConfigurationOverride
import com.github.kr328.clash.core.model.Provider
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.kaidl.c

@Suppress("SpellCheckingInspection")
open class IClashManagerDelegate(private val impl: ClashManager) : Binder(), ClashManager by impl {
    /**
     * Transaction codes are consecutive offsets 0 to 18 from FIRST_CALL_TRANSACTION; a calling
     * proxy must use the same numbers, so renumbering or reordering makes existing callers hit the
     * wrong branch.
     */
    companion object {
        @JvmStatic
        val TRANSACTION_isServiceRunning : Int = IBinder.FIRST_CALL_TRANSACTION + 0
        @JvmStatic
        val TRANSACTION_queryTunnelState : Int = IBinder.FIRST_CALL_TRANSACTION + 1
        @JvmStatic
        val TRANSACTION_queryTrafficTotal : Int = IBinder.FIRST_CALL_TRANSACTION + 2
        @JvmStatic
        val TRANSACTION_queryProxyGroupNames : Int = IBinder.FIRST_CALL_TRANSACTION + 3
        @JvmStatic
        val TRANSACTION_queryProxyGroup : Int = IBinder.FIRST_CALL_TRANSACTION + 4
        @JvmStatic
        val TRANSACTION_queryProviders : Int = IBinder.FIRST_CALL_TRANSACTION + 5
        @JvmStatic
        val TRANSACTION_patchSelector : Int = IBinder.FIRST_CALL_TRANSACTION + 6
        @JvmStatic
        val TRANSACTION_healthCheck : Int = IBinder.FIRST_CALL_TRANSACTION + 7
        @JvmStatic
        val TRANSACTION_updateProvider : Int = IBinder.FIRST_CALL_TRANSACTION + 8
        @JvmStatic
        val TRANSACTION_queryOverride : Int = IBinder.FIRST_CALL_TRANSACTION + 9
        @JvmStatic
        val TRANSACTION_patchOverride : Int = IBinder.FIRST_CALL_TRANSACTION + 10
        @JvmStatic
        val TRANSACTION_clearOverride : Int = IBinder.FIRST_CALL_TRANSACTION + 11
        @JvmStatic
        val TRANSACTION_extHealthCheckAll : Int = IBinder.FIRST_CALL_TRANSACTION + 12
        @JvmStatic
        val TRANSACTION_extHealthCheckBlocking : Int = IBinder.FIRST_CALL_TRANSACTION + 13
        @JvmStatic
        val TRANSACTION_patchAddSessionBypassIp : Int = IBinder.FIRST_CALL_TRANSACTION + 14
        @JvmStatic
        val TRANSACTION_nativeTcpTestCancel : Int = IBinder.FIRST_CALL_TRANSACTION + 15
        @JvmStatic
        val TRANSACTION_nativeTcpTest : Int = IBinder.FIRST_CALL_TRANSACTION + 16
        @JvmStatic
        val TRANSACTION_nativeTcpPing : Int = IBinder.FIRST_CALL_TRANSACTION + 17
        @JvmStatic
        val TRANSACTION_nativeUdpPing : Int = IBinder.FIRST_CALL_TRANSACTION + 18
        /**
         * Checked by enforceInterface at the start of every branch, so callers must write this
         * exact string as their interface token.
         */
        @JvmStatic
        val DESCRIPTOR : String = "com.github.kr328.clash.service.remote.IClashManager"
    }

    override fun getInterfaceDescriptor() : String? {
        return DESCRIPTOR
    }

    /**
     * Returns true for each code listed here and defers any other code to Binder.onTransact; each
     * listed branch returns false and does no work when reply is null.
     */
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        when(code) {
            TRANSACTION_isServiceRunning->{
                // Bail out before the token check or the call, so no ClashManager method runs for
                // a transaction without a reply parcel.
                reply?: return false
                data.enforceInterface(DESCRIPTOR)
                val result = isRunning()
                reply.writeNoException()
                // Booleans travel as ints: true becomes 1, false becomes 0.
                reply.writeInt(if(result) {1} else {0})
            }
            TRANSACTION_queryTunnelState->{
                reply?: return false
                data.enforceInterface(DESCRIPTOR)
                val result = getTunnelState()
                reply.writeNoException()
                // The result is flattened with flags 0; the caller must read it back with the
                // matching Parcelable creator.
                result.writeToParcel(reply, 0)
            }
            TRANSACTION_queryTrafficTotal->{
                reply?: return false
                data.enforceInterface(DESCRIPTOR)
                val result = getTrafficTotal()
                reply.writeNoException()
                reply.writeLong(result)
            }
            TRANSACTION_queryProxyGroupNames->{
                reply?: return false
                data.enforceInterface(DESCRIPTOR)
                // Any nonzero int reads as true, so 1 or 2 both mean true and only 0 means false.
                val result = getProxyNames(if(data.readInt() == 0) false else true)
                reply.writeNoException()
                // The list is sent as its size followed by each string; an empty list writes just
                // 0.
                reply.writeInt(result.size)
                result.forEach { reply.writeString(it) }
            }
            TRANSACTION_queryProxyGroup->{
                reply?: return false
                data.enforceInterface(DESCRIPTOR)
                // The int is an ordinal into ProxySort.values(); an out-of-range value or a null
                // group name throws here, before getProxyGroup is called.
                val result = getProxyGroup(data.readString()!!, ProxySort.values()[data.readInt()])
                reply.writeNoException()
                result.writeToParcel(reply, 0)
            }
            TRANSACTION_queryProviders->{
                reply?: return false
                data.enforceInterface(DESCRIPTOR)
                val result = getProviders()
                reply.writeNoException()
                result.writeToParcel(reply, 0)
            }
            TRANSACTION_patchSelector->{
                reply?: return false
                data.enforceInterface(DESCRIPTOR)
                val result = selectProxy(data.readString()!!, data.readString()!!)
                reply.writeNoException()
                reply.writeInt(if(result) {1} else {0})
            }
            TRANSACTION_healthCheck->{
                reply?: return false
                data.enforceInterface(DESCRIPTOR)
                // The argument is read from data before handing off to c, so the read order stays
                // string-first.
                val name = data.readString()!!
                c(data, reply) { reply ->
                    healthCheck(name)
                    reply.writeNoException()
                }
            }
            TRANSACTION_updateProvider->{
                reply?: return false
                data.enforceInterface(DESCRIPTOR)
                // Reads the provider type ordinal before the name; the caller must write them in
                // that order.
                val type = Provider.Type.values()[data.readInt()]
                val name = data.readString()!!
                c(data, reply) { reply ->
                    updateProvider(type, name)
                    reply.writeNoException()
                }
            }
            TRANSACTION_queryOverride->{
                reply?: return false
                data.enforceInterface(DESCRIPTOR)
                val result = getOverride(Clash.OverrideSlot.values()[data.readInt()])
                reply.writeNoException()
                result.writeToParcel(reply, 0)
            }
            TRANSACTION_patchOverride->{
                reply?: return false
                data.enforceInterface(DESCRIPTOR)
                // The slot ordinal is read first and the ConfigurationOverride fields follow it in
                // the same parcel.
                setOverride(Clash.OverrideSlot.values()[data.readInt()], ConfigurationOverride.CREATOR.createFromParcel(data))
                reply.writeNoException()
            }
            TRANSACTION_clearOverride->{
                reply?: return false
                data.enforceInterface(DESCRIPTOR)
                clearOverride(Clash.OverrideSlot.values()[data.readInt()])
                reply.writeNoException()
            }
            TRANSACTION_extHealthCheckAll->{
                reply?: return false
                data.enforceInterface(DESCRIPTOR)
                // No arguments are read for this code; it only invokes reset().
                reset()
                reply.writeNoException()
            }
            TRANSACTION_extHealthCheckBlocking->{
                reply?: return false
                data.enforceInterface(DESCRIPTOR)
                // Reads one string and passes it to closeIpConnections; a null string throws at
                // the !! before the call.
                closeIpConnections(data.readString()!!)
                reply.writeNoException()
            }
            TRANSACTION_patchAddSessionBypassIp->{
                reply?: return false
                data.enforceInterface(DESCRIPTOR)
                // Reads one string and passes it to fetchProvider.
                fetchProvider(data.readString()!!)
                reply.writeNoException()
            }
            TRANSACTION_nativeTcpTestCancel->{
                reply?: return false
                data.enforceInterface(DESCRIPTOR)
                // The single int is passed straight to closeConnectionById.
                closeConnectionById(data.readInt())
                reply.writeNoException()
            }
            TRANSACTION_nativeTcpTest->{
                reply?: return false
                data.enforceInterface(DESCRIPTOR)
                // Arguments are read as a string, three ints, an int-encoded boolean and finally a
                // strong binder wrapped as ClashManager.Callback2; nothing but the no-exception
                // marker is written back.
                startSpeedTest(
                    data.readString()!!,
                    data.readInt(),
                    data.readInt(),
                    data.readInt(),
                    if(data.readInt() == 0) false else true,
                    asInterface(data.readStrongBinder(), ClashManager.Callback2::class)
                )
                reply.writeNoException()
            }
            TRANSACTION_nativeTcpPing->{
                reply?: return false
                data.enforceInterface(DESCRIPTOR)
                // Reads a string, four ints and an int-encoded boolean, in that order, before
                // calling measureGroupDelay.
                val result = measureGroupDelay(
                    data.readString()!!,
                    data.readInt(),
                    data.readInt(),
                    data.readInt(),
                    data.readInt(),
                    if(data.readInt() == 0) false else true
                )
                reply.writeNoException()
                // The nullable result is sent as a presence flag: 1 then the string, or 0 alone;
                // e.g. a null result writes only 0, so the caller must read the flag before
                // reading any string.
                if (result != null) {
                    reply.writeInt(1)
                    reply.writeString(result)
                } else {
                    reply.writeInt(0)
                }
            }
            TRANSACTION_nativeUdpPing->{
                reply?: return false
                data.enforceInterface(DESCRIPTOR)
                // Reads a string and three ints for pingAddress; its nullable result uses the same
                // presence-flag encoding as the branch above.
                val result = pingAddress(
                    data.readString()!!,
                    data.readInt(),
                    data.readInt(),
                    data.readInt()
                )
                reply.writeNoException()
                if (result != null) {
                    reply.writeInt(1)
                    reply.writeString(result)
                } else {
                    reply.writeInt(0)
                }
            }
            else -> return super.onTransact(code, data, reply, flags)
        }
        // Reaching here means one of the listed codes was handled, so the transaction is reported
        // as consumed.
        return true
    }
}
