/*
 * Binds the activity to a VPN service class, wraps the returned binder in VPNInterface, and
 * forwards start and stop commands while reporting service state to the callback. bindServer must
 * run before start, because start uses the stored class and bound server. When the connection
 * comes up, the handler registers the callback, initialises an idle service with the activity's
 * class and reports the current state. stop halts the service and rebinds after a delay. The
 * companion keeps one shared handler and only updates its activity on later assignments.
 */
package com.valtavo.base

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class VPNHandler(main: VPNActivity) {
    var callBack: VPNCallBackInterface? = null
    var mainActivity: VPNActivity = main
    private var server: VPNInterface? = null
    var cls: Class<*>? = null
    var config = ""

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, b: IBinder?) {
            // A null binder leaves server null, so every later action call is skipped.
            server = b?.let { VPNInterface(it) }
            val cb = callBack
            // This shadows the cls property: Init receives the activity's class, not the service
            // class.
            val cls = main.javaClass
            try {
                val state =
                    server?.getValueFromAction(VPNServiceInterface.TransactionCode.GetState) as VPNInterface.State?
                cb?.let { server?.action(VPNServiceInterface.TransactionCode.RegisterCallback, it) }
                // Only a fresh or stopped service is sent Init; a running one keeps its state.
                if (state == VPNInterface.State.Init || state == VPNInterface.State.Stopped) {
                    server?.action(VPNServiceInterface.TransactionCode.Init, cls)
                }
                state?.let { callBack?.eventAction(VPNCallBackInterface.Event.Status, it) }
            } catch (e: RemoteException) {
                e.toString()
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            server = null
        }
    }

    fun bindServer(cls: Class<*>) {
        // Any earlier binding is dropped first; unbindServer acts only when a server is held.
        unbindServer()
        this.cls = cls
        val ctx: Context? = mainActivity.applicationContext
        val serviceIntent = Intent(ctx, cls)
        serviceIntent.action = VPNBase.Action.Server.code
        ctx?.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)
    }

    fun start(json: String) {
        mainActivity.prepreResult{
            // The block gets prepreResult's Boolean and proceeds only when it is true and a
            // service class has been bound.
            if ( it && cls!=null ) {
                try {
                    val ctx: Context? = mainActivity.applicationContext
                    // Starting the service as well as binding it lets it outlive the binding.
                    ctx?.startService(Intent(ctx, cls))
                    server?.action(VPNServiceInterface.TransactionCode.Start, json)
                } catch (e: RemoteException) {
                    e.toString()
                    callBack?.eventAction(VPNCallBackInterface.Event.Status, VPNInterface.State.Stopped)
                }
            }
        }
    }

    fun stop() {
        val ctx = mainActivity.applicationContext
        try {
            ctx.stopService(Intent(ctx, cls))
        } catch (e: RemoteException) {
            e.toString()
        }
        server?.action(VPNServiceInterface.TransactionCode.Stop)
        // Rebind after a short delay so the service can restart in its stopped state
        GlobalScope.launch {
            Thread.sleep(500)
            // Rebinding reruns onServiceConnected, which re-registers the callback and sends Init
            // to the now stopped service.
            cls?.let { bindServer(it) }
        }.start()
    }

    fun unbindServer() {
        server?.let {
            mainActivity.applicationContext?.unbindService(connection)
            server = null
        }
    }

    companion object {
        var shared: VPNHandler? = null
            set(value) {
                // The first handler assigned is kept, and later assignments only move their
                // activity onto it.
                if (field == null)
                    field = value
                else
                    field?.mainActivity = value?.mainActivity!!
            }
    }
}
