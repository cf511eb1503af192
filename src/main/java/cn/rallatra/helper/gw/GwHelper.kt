/*
 * Drives gateway discovery and control over two transports: a multicast service for search, and a
 * TcpService for one-off commands and a lasting connection. Each outgoing frame is built by
 * Protocol.build from localMac, a command number and a body. Replies to search, to commands and on
 * the connection are parsed by Protocol, and their body is decoded as UTF-8 JSON before it reaches
 * a listener. connectTcp also starts a heartbeat in heartBeatScope that relaunches itself every 30
 * seconds while TcpService reports the link as connected. The one TcpService lasts for the
 * helper's lifetime, and the multicast service is created on the first search.
 */
package cn.rallatra.helper.gw

import android.util.Log

import cn.rallatra.helper.gw.service.MulticastService
import cn.rallatra.helper.gw.service.TcpService
import cn.rallatra.helper.util.HexUtil

import com.alibaba.fastjson.JSONObject

import java.net.InetAddress
import java.nio.charset.Charset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GwHelper {
    private var localMac = "000000000000"
    private var multicastService: MulticastService? = null
    private var tcpService: TcpService? = null
    /**
     * This fixed port, not the reply's source port, is put into every search result.
     */
    private var gwTcpPort: Int = 9797
    private val heartBeatScope = CoroutineScope(Dispatchers.IO + Job())
    private var padListener: PadListener? = null

    init {
        tcpService = TcpService()
    }

    // 广播搜索设备
    fun startSearch(
        multicastIP: String,
        multicastPort: Int,
        udpListenPort: Int,
        listener: ScanListener?
    ) {
        val searchCmd = Protocol.build(localMac, 0x1000, byteArrayOf())
        if (multicastService == null)
            // Built only on the first call; later calls reuse it, and their address and ports are
            // ignored.
            multicastService = MulticastService(multicastIP, multicastPort, udpListenPort)
        multicastService?.let {
            it.startSearch(searchCmd, object : MulticastService.DataListener {
                override fun onReceive(address: InetAddress, port: Int, data: ByteArray) {
                    val ip = address.hostAddress!!
                    val protocol = Protocol(data)
                    Log.d(TAG, "onReceive from $ip: $protocol")
                    protocol.bodyByte?.let {
                        val body = String(it, Charset.forName("UTF-8"))
                        // A reply whose body is no JSON object is skipped.
                        val obj = runCatching { JSONObject.parseObject(body) }.getOrNull() ?: return
                        // ip and port are added to the parsed reply so that the caller gets a
                        // target for connectTcp and sendCommand.
                        obj["ip"] = ip
                        obj["port"] = gwTcpPort
                        Log.d(TAG, "onReceive body $body")
                        listener?.onFound(obj)
                    }
                }
            })
        }
    }


    fun sendCommand(ip: String, port: Int, cmd: Int, byteArray: ByteArray, listener: CommandListener) {
        val data = Protocol.build(localMac, cmd, byteArray)
        Log.d(TAG, "sendCommand:" + HexUtil.byteArray2HexStr(data, true))
        tcpService?.sendData(ip, port, cmd, data, object : TcpService.DataListener {
            override fun onDataReceived(data: ByteArray) {
                val protocol = Protocol(data)
                Log.d(TAG, "onDataReceived $protocol")
                // The reply body is decoded as UTF-8 JSON and handed to onCommand; a reply with no
                // body gets no callback.
                protocol.bodyByte?.let {
                    val body = String(it, Charset.forName("UTF-8"))
                    val obj = JSONObject.parseObject(body)
                    Log.d(TAG, "onReceive body $body")
                    listener.onCommand(obj)
                }
            }
        })
    }

    fun connectTcp(ip: String, port: Int, listener: TcpService.ConnectListener, padListener: PadListener?) {
        tcpService?.connect(ip, port, 5000, listener, object : TcpService.DataListener {
            override fun onDataReceived(data: ByteArray) {
                val protocol = Protocol(data)
                Log.d(TAG, "onDataReceived $protocol")
                // The frame's command number goes with the body so that onPadNotify can tell
                // pushed messages apart.
                val cmd = HexUtil.byteArray2Int(protocol.cmdByte)
                // A frame with no body never reaches the listener, as with command replies.
                protocol.bodyByte?.let {
                    val obj = JSONObject.parseObject(
                        String(
                            it,
                            Charset.forName("utf-8")
                        )
                    )
                    padListener?.onPadNotify(cmd, obj)
                }
            }

        })
        // Started right after connect is called; the first check comes 30 s later, so if the link
        // is not up by then, no heartbeat is ever sent.
        startHeartBeat(ip, port)
    }

    fun disconnectTcp(ip: String, port: Int, listener: TcpService.DisconnectListener) {
        tcpService?.disconnect(ip, port, listener)
    }

    private fun startHeartBeat(ip: String, port: Int) {
        Log.d(TcpService.TAG, "heartBeat ready $ip:$port")
        // Each round waits 30000 ms, sends a bodiless 0x1001 frame only if the link is still up,
        // and then launches the next round; one failed check ends the chain.
        heartBeatScope.launch {
            delay(30000)
            if (tcpService?.isConnected(ip, port) == true) {
                Log.d(TcpService.TAG, "heartBeat send $ip:$port")
                val data = Protocol.build(localMac, 0x1001, byteArrayOf())
                tcpService?.sendData(ip, port, 0x1001, data, object : TcpService.DataListener {
                    override fun onDataReceived(data: ByteArray) {
                        Log.d(TcpService.TAG, "heartBeat receive")
                    }
                })
                startHeartBeat(ip, port)
            }
        }
    }

    private fun stopHeartBeat() {
        // Cancelling ends every pending round, and a cancelled scope runs no later launch.
        heartBeatScope.cancel()
    }

    companion object {
        val TAG = GwHelper::class.java.name
    }

    interface ScanListener {
        fun onFound(gw: JSONObject)
    }

    interface CommandListener {
        fun onCommand(obj: JSONObject)
    }

    interface PadListener {
        fun onPadNotify(cmd: Int, obj: JSONObject)
    }
}
