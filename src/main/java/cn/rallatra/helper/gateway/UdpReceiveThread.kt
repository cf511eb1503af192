/*
 * Runs a receive loop on a DatagramSocket and routes each datagram to a ReceiveListener. While the
 * shared gateway is not connected, each datagram is read as JSON. A first parse into Action picks
 * the branch by its action field, and the same text is then parsed again into FoundAction,
 * ConnectedAction or FailAction. The connected, failed and disconnected branches flip
 * gateway.isConnected, which sends later datagrams down the raw xorData path. Use the socket
 * constructor, and set gateway and listener before start, because the connection branches assert
 * that gateway is non-null.
 */
package cn.rallatra.helper.gateway

import android.util.Log

import cn.rallatra.helper.gateway.action.Action
import cn.rallatra.helper.gateway.action.ConnectedAction
import cn.rallatra.helper.gateway.action.FailAction
import cn.rallatra.helper.gateway.action.FoundAction
import cn.rallatra.helper.gateway.bean.Gateway
import cn.rallatra.helper.util.GsonUtil

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.util.Arrays

class UdpReceiveThread() : Thread() {
    val TAG: String = javaClass.name
    private var socket: DatagramSocket? = null
    var gateway: Gateway? = null
    var listener: ReceiveListener? = null
    /**
     * Volatile so that a stop requested from another thread is seen by the loop test.
     */
    @Volatile var isStopped = false

    constructor(socket: DatagramSocket) : this() {
        this.socket = socket
    }

    override fun run() {
        // Setting isStopped ends the loop after the current receive returns.
        while (!isStopped) {
            try {
                // A fresh 128-byte buffer is used on each pass, and receive cuts a longer datagram
                // to 128 bytes.
                val buffer = ByteArray(128)
                val packet = DatagramPacket(buffer, buffer.size)
                socket!!.receive(packet)
                val ip = packet.address
                val port = packet.port
                var message = packet.data
                // Connected mode: the packet.length bytes received are passed to xorData, and JSON
                // parsing is skipped.
                if (gateway?.isConnected == true) {
                    val realData = GatewayHelper.xorData(message.copyOf(packet.length))
                    listener?.onDataReceived(realData)
                    continue
                }
                // packet.data is the whole buffer, so trimming to packet.length keeps trailing
                // zeros out of the JSON; a 40-byte datagram yields 40 bytes.
                message = Arrays.copyOfRange(message, 0, packet.length)
                val jsonString = String(message)
                val action = GsonUtil.fromJson(jsonString, Action::class.java)
                when (action.action) {
                    "found" ->
                        run {
                            val foundAction =
                                GsonUtil.fromJson(jsonString, FoundAction::class.java)
                            // This local gateway shadows the field, so a found reply never changes
                            // the connection state; a missing deviceId throws and lands in the
                            // catch.
                            val gateway = Gateway(ip, port, foundAction.mac, foundAction.deviceId!!)
                            listener?.onGatewayFound(gateway)
                        }
                    "connected" ->
                        run {
                            val connectedAction =
                                GsonUtil.fromJson(jsonString, ConnectedAction::class.java)
                            Log.i(TAG, "connectedAction=>$connectedAction")
                            // The reply's port replaces the default dataPort of 3000.
                            gateway?.dataPort = connectedAction.port!!
                            this.gateway?.isConnected = true
                            listener?.onConnected(gateway!!)
                        }
                    "failed" ->
                        run {
                            val failedAction = GsonUtil.fromJson(jsonString, FailAction::class.java)
                            // Only the exact reason "already connected" counts as connected; any
                            // other failure is ignored.
                            if (("already connected") == failedAction.reason) {
                                gateway?.isConnected = true
                                listener?.onConnected(gateway!!)
                            }
                        }
                    "disconnected" ->
                        run {
                            gateway?.isConnected = false
                            listener?.onDisconnected(gateway!!)
                        }
                }

                Log.i(TAG, "Received broadcast message from " + packet.address + ":" + packet.port + ": " + jsonString)
            } catch (e: Exception) {
                Log.w(TAG, "receive error:${e.message}")
                // A closed socket fails every receive, so the thread ends.
                if (socket!!.isClosed) break
            }
        }
    }

    interface ReceiveListener {
        fun onGatewayFound(gateway: Gateway)
        fun onConnected(gateway: Gateway)

        fun onDisconnected(gateway: Gateway)
        fun onDataReceived(data: ByteArray)
    }
}
