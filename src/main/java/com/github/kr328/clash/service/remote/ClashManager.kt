/*
 * Declares the operations a client can call on the Clash service across a binder: override slots,
 * providers, proxy groups and selection, connections, traffic totals, tunnel state, delay and ping
 * probes and a speed test. Blocking methods carry @Throws(RemoteException) so Java callers must
 * handle transport failure; the two suspend methods do not declare it.
 */
package com.github.kr328.clash.service.remote

import android.os.RemoteException
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.ConfigurationOverride
import com.github.kr328.clash.core.model.Provider
import com.github.kr328.clash.core.model.ProviderList
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.core.model.TunnelState

interface ClashManager  {
    /**
     * Single-method sink for nullable strings; it is the type of startSpeedTest's callback
     * parameter and has its own binder adapters.
     */
    interface Callback2 {
      fun call(value: String?)
    }

    @Throws(RemoteException::class)
    fun clearOverride(slot: Clash.OverrideSlot)

    @Throws(RemoteException::class)
    fun closeConnectionById(tag: Int)

    @Throws(RemoteException::class)
    fun closeIpConnections(ip: String)

    @Throws(RemoteException::class)
    fun fetchProvider(name: String)

    @Throws(RemoteException::class)
    fun getOverride(slot: Clash.OverrideSlot) : ConfigurationOverride

    @Throws(RemoteException::class)
    fun getProviders() : ProviderList

    @Throws(RemoteException::class)
    fun getProxyGroup(name: String, proxySort: ProxySort) : ProxyGroup

    @Throws(RemoteException::class)
    fun getProxyNames(excludeNotSelectable: Boolean) : MutableList<String>

    @Throws(RemoteException::class)
    fun getTrafficTotal() : Long

    @Throws(RemoteException::class)
    fun getTunnelState() : TunnelState

    suspend fun healthCheck(group: String)

    @Throws(RemoteException::class)
    fun isRunning() : Boolean

    /**
     * Both probes return a nullable String, so callers must handle null as well as whatever text
     * the implementation produces.
     */
    @Throws(RemoteException::class)
    fun measureGroupDelay(host: String, pingCount: Int, timeout: Int, interval: Int, groupCount: Int, checkAlive: Boolean) : String?

    @Throws(RemoteException::class)
    fun pingAddress(addr: String, count: Int, timeout: Int, packetLength: Int) : String?

    @Throws(RemoteException::class)
    fun reset()

    @Throws(RemoteException::class)
    fun selectProxy(group: String, name: String) : Boolean

    @Throws(RemoteException::class)
    fun setOverride(slot: Clash.OverrideSlot, configuration: ConfigurationOverride)

    /**
     * Returns nothing, so in this signature any results can only come back through the callback
     * argument.
     */
    @Throws(RemoteException::class)
    fun startSpeedTest(host: String, timeout: Int, maxCount: Int, tag: Int, send64Bytes: Boolean, callback: Callback2)

    suspend fun updateProvider(type: Provider.Type, name: String)

}
