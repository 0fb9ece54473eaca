/*
 * Starts and stops a tunnel runner from a JSON config. The config is decoded, its outputs are
 * given DNS servers and ports, and it is re-encoded. The VPN interface is then built, and the
 * interface descriptor and new JSON are handed to GOProtocol on a background thread. A second
 * thread asks GOProtocol for a check result every second and stores it in checkInfo. stopRunner
 * interrupts that poller and closes GOProtocol.
 */
package com.valtavo.smartun

import GOProtocol.GOProtocol
import GOProtocol.PacketFlow
import com.valtavo.base.CheckResult
import com.valtavo.base.VPNBase
import com.valtavo.base.VPNInterface

class VPNSmartun : VPNBase() {
    override fun getTag(): String? = VPNSmartun::class.java.simpleName
    var config: SmartunConfig? = null
    private var checkThread: Thread? = null
    override fun startRunner(json: String) {
        val dnsArr = arrayOf("8.8.8.8", "208.67.222.222", "1.1.1.1", "114.114.114.114")
        val smartunConfig = SmartunConfig.decodeWith(json)
        val servers = smartunConfig?.outputs?.map {
            it.config?.server
        }
        smartunConfig?.useDefaultOuput = true
        // Each output gets its own local port, counting up from 7878
        var port = 7878
        smartunConfig?.outputs?.forEach {
            it.dnsArr = dnsArr.toList()
            it.localPort = port.toLong()
            port += 1
        }
        val needCheck = smartunConfig?.checkJson
        // Encoded after the loop above, so jsonNew carries each output's DNS list and port.
        val jsonNew = smartunConfig?.encode()
        this.config = smartunConfig

        if (smartunConfig != null) {
            // The interface is built only when the JSON decoded.
            buildVPN("26.26.26.1", 1500, dnsArr.toList(), null, null,null)
        }
        // Both threads start only if the build left the state Connected.
        if (this.state == VPNInterface.State.Connected) {
            Thread {
                try {
                    // If conn or its fd is null, GOProtocol is never started, though the poller
                    // still runs.
                    this.conn?.fd?.let { fd ->
                        GOProtocol.smartunStartWith(jsonNew, fd, object : PacketFlow {
                            override fun updateFD(fd: Long) {

                            }

                            override fun canReconn(): Boolean {
                                return true
                            }

                            override fun outputPacket(packet: ByteArray?) {

                            }
                        })
                    }
                } catch (e: java.lang.Exception) {
                    e.toString()
                    // Stopping here also interrupts the poller.
                    this.stopRunner(true)
                }
            }.start()
            // Polls the check result once a second
            val t = Thread {
                while (!Thread.currentThread().isInterrupted) {
                    try {
                        Thread.sleep(1000)
                    } catch (e: InterruptedException) {
                        // An interrupt during sleep ends the loop.
                        break
                    }
                    val value = GOProtocol.getCheckResult()
                    try {
                        val checkResult = CheckResult.decodeWith(value)
                        if (checkResult != null)
                            this.checkInfo = checkResult
                    } catch (e: android.os.RemoteException) {

                    }
                }
            }
            // Interrupting any earlier poller first keeps a single thread writing checkInfo.
            checkThread?.interrupt()
            checkThread = t
            t.start()
        }
    }

    override fun stopRunner(remove: Boolean) {
        checkThread?.interrupt()
        checkThread = null
        GOProtocol.gtsClose()
    }
}
