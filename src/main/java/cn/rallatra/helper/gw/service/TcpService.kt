/*
 * Keeps TCP connections to remote hosts in a shared map keyed "ip:port". Each connection owns an
 * IO coroutine scope running two coroutines: one writes queued byte arrays, and one reads the
 * stream and splits it into frames using the size in each frame's header. Callers call connect
 * first, then sendData, which registers a one-shot reply listener under "ip:port_cmd" and queues
 * the bytes. The receiver gives each frame to that listener once, or else to the connection's data
 * listener. A connection removes itself from the map when it closes and reports only an unexpected
 * drop through its ConnectListener.
 */
package cn.rallatra.helper.gw.service

import android.util.Log

import cn.rallatra.helper.gw.Protocol
import cn.rallatra.helper.util.HexUtil

import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

class TcpService {

    companion object {
        val TAG = TcpService::class.java.name
    }

    /**
     * An entry exists from connect's call until the connection closes, so presence means
     * connecting or connected, not a confirmed open socket.
     */
    private val connections = ConcurrentHashMap<String, TcpConnection>()
    /**
     * Holds one listener per command per connection; a second send with the same cmd before its
     * reply replaces the first listener.
     */
    private val dataSendListeners = ConcurrentHashMap<String, DataListener>()
    /**
     * Returns before the socket connects, and the listener callbacks arrive later on an IO thread.
     * For host "h" and port 9000 the key is "h:9000". An existing key reports onConnected at once
     * without checking the socket.
     */
    fun connect(ip: String, port: Int, timeout: Int = 5000, listener: ConnectListener? = null, dataListener: DataListener? = null): String {
        val key = "$ip:$port"
        if (connections.containsKey(key)) {
            Log.w(TAG, "Connection $key already exists")
            listener?.onConnected()
            return key
        }

        val connection = TcpConnection(ip, port, timeout, listener)
        connection.dataListener = dataListener
        // Stored before connecting, so a connect that fails at once removes it again.
        connections[key] = connection
        connection.connect()
        return key
    }

    /**
     * cmd only forms the routing key and is not added to data, so data must already be a whole
     * frame. The listener is stored before queuing, so a fast reply can still find it.
     */
    fun sendData(ip: String, port: Int, cmd: Int, data: ByteArray, listener: DataListener  ) {
        val key = "$ip:$port"
        val keyCall = "${key}_$cmd"
        Log.d(TAG,"sendData: $keyCall")
        dataSendListeners[keyCall] = listener

        val connection = connections[key]
        if (connection != null) {
            connection.sendData(data)
        } else {
            Log.e(TAG, "Connection $key not found")
        }


    }


    /**
     * Reports onDisconnected even when no connection had this key.
     */
    fun disconnect(ip: String, port: Int, listener: DisconnectListener? = null) {
        val key = "$ip:$port"
        connections[key]?.disconnect()
        listener?.onDisconnected()
    }

    /**
     * Each disconnect already removes its own entry; clear drops any that remain. These closes are
     * manual, so no ConnectListener.onDisconnected fires.
     */
    fun closeAllConnections() {
        connections.values.forEach { it.disconnect() }
        connections.clear()
    }

    /**
     * Only checks the map, so this is true while a connect is still pending.
     */
    fun isConnected(ip: String, port: Int): Boolean {
        val key = "$ip:$port"
        return connections.containsKey(key)
    }

    interface DataListener {
        fun onDataReceived(data: ByteArray)

    }

    interface ConnectListener {
        fun onConnected()
        fun onDisconnected()
        fun onConnectFailed(message: String )
    }

    interface DisconnectListener {
        fun onDisconnected()
        fun onDisconnectFail(message: String )
    }

    /**
     * Inner so that disconnect can remove itself from the service's connections map.
     */
    inner class TcpConnection(
        val ip: String,
        val tcpPort: Int,
        val timeout: Int,
        val connectListener: ConnectListener?,
        ) {
        private val scope = CoroutineScope(Dispatchers.IO + Job())
        var socket: Socket? = null
        var inStream: InputStream? = null
        var outStream: OutputStream? = null
        var dataListener: DataListener? = null
        var receiveJob: Job? = null
        private val sendQueue = LinkedBlockingQueue<ByteArray>()
        var sendingJob: Job? = null
        /**
         * Any disconnect call sets this, including the one made by dropped, so the first close
         * decides whether a drop is reported.
         */
        private var isManualDisconnect = false


        /**
         * If the connect fails or times out after timeout ms, onConnectFailed fires, and
         * disconnect removes the map entry so connect can be called again. The flag set by
         * disconnect keeps a second onDisconnected from firing.
         */
        fun connect() {
            isManualDisconnect = false
            scope.launch {
                try {
                    socket = Socket()
                    socket?.keepAlive = true
                    Log.d(TAG, "connect $ip:$tcpPort timeout: $timeout")
                    socket?.connect(InetSocketAddress(ip, tcpPort), timeout)

                    inStream = socket?.getInputStream()
                    outStream = socket?.getOutputStream()
                    Log.d(TAG, "TCP connection established with $ip isConnected:${socket?.isConnected}")

                    // Runs before the two loops start; a sendData from inside this callback is
                    // still queued, because the socket already reports connected.
                    connectListener?.onConnected()

                    // Both loops are children of the same scope, and disconnect cancels them by
                    // their Job references.
                    receiveJob = launch {
                        startReceiving()
                    }

                    sendingJob = launch {
                        startSending()
                    }
                } catch (e: Exception) {
                    val msg = "Connection failed: ${e.message}"
                    Log.e(TAG, msg)
                    connectListener?.onConnectFailed(msg)
                    disconnect()
                }
            }
        }

        /**
         * Closing the socket unblocks a read in startReceiving, which cancel alone cannot do.
         * remove(key, this) removes only this instance, so a newer connection under the same key
         * stays.
         */
        fun disconnect() {
            isManualDisconnect = true
            receiveJob?.cancel()
            sendingJob?.cancel()
            sendQueue.clear()
            inStream?.close()
            outStream?.close()
            socket?.close()
            val key = "$ip:$tcpPort"
            connections.remove(key, this@TcpConnection)
        }

        fun heartBeat(data: ByteArray) {
            Log.d(TAG, "heartBeat")
            sendData(data)

        }


        /**
         * The queue is unbounded, so put does not block the caller.
         */
        fun sendData(data: ByteArray ) {
            if (socket?.isConnected == true) {
                try {
                    sendQueue.put(data)
                } catch (e: InterruptedException) {
                    Log.e(TAG, "Send data interrupted: ${e.message}")
                }
            } else {
                Log.d(TAG,"tcp not connected")

            }
        }

        /**
         * A failed write or flush ends the connection through dropped.
         */
        private suspend fun startSending() {
            try {
                while (socket?.isConnected == true) {
                    // 从队列中获取数据（阻塞等待，直到有数据可用）; cancelling the job interrupts the wait
                    val data = runInterruptible { sendQueue.take() }
                    Log.d(TAG,"queue get: ${HexUtil.byteArray2HexStr(data, true)}")

                    // 发送数据
                    outStream?.let {
                        it.write(data)
                        it.flush()
                        Log.d(TAG, "Data sent: ${HexUtil.byteArray2HexStr(data, true)}")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "startSending error ${e.message}")
                dropped()
            }
        }


        /**
         * Example: the header announces 10 and the first read gives 6 bytes. A second read of 8
         * makes 14, so bytes 10 to 13 become rest and data is cut to 10. On the next pass, if
         * rest's header announces a size from 1 to 4, that frame is taken without a read.
         */
        private suspend fun startReceiving() {
            val buffer = ByteArray(4096)
            // Bytes read past the end of a frame: the start of the next one.
            var rest = ByteArray(0)
            try {
                while (socket?.isConnected == true) {
                    // A frame already whole in the bytes left over is taken without reading.
                    val restSize = HexUtil.byteArray2Int(Protocol(rest).sizeByte)
                    // When no read happens, bytesRead is 0 and buffer.copyOf(0) adds nothing to
                    // rest.
                    var bytesRead = if (restSize in 1..rest.size) 0 else inStream?.read(buffer) ?: -1
                    // A read of -1 means the peer closed the stream, so the loop ends and falls
                    // through to dropped.
                    if (bytesRead == -1) break
                    var data = rest + buffer.copyOf(bytesRead)
                    bytesRead = data.size
                    var protocol = Protocol(data)
                    Log.d(TAG,"receive: $protocol")
                    val size = HexUtil.byteArray2Int(protocol.sizeByte)
                    Log.d(TAG,"size: $size read:$bytesRead")
                    // keep reading until the frame size announced in the header has arrived
                    while(size > bytesRead){
                        val nextRead = inStream?.read(buffer) ?: -1
                        Log.d(TAG,"next read: $nextRead")
                        if (nextRead == -1) break
                        bytesRead += nextRead
                        data += buffer.copyOf(nextRead)
                        protocol = Protocol(data)

                    }
                    // Bytes past the announced size belong to the next frame.
                    rest = if (size in 1 until data.size) data.copyOfRange(size, data.size) else ByteArray(0)
                    if (rest.isNotEmpty()) {
                        data = data.copyOf(size)
                        protocol = Protocol(data)
                    }
                    // Frames without a cmd field route under command 0.
                    val cmd = protocol.cmdByte?.let { HexUtil.byteArray2Int(it) } ?: 0
                    val key = "$ip:$tcpPort"
                    val keyCall = "${key}_$cmd"
                    Log.d(TAG,"callback: $keyCall")

                    Log.d(TAG, "Data received: ${HexUtil.byteArray2HexStr(data, true)}")
                    // A command's listener takes its one reply; later frames with that cmd are
                    // notifications for the connection's listener.
                    val sendListener = dataSendListeners.remove(keyCall)
                    if (sendListener != null) {
                        sendListener.onDataReceived(data)
                    } else {
                        dataListener?.onDataReceived(data )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "startReceiving error ${e.message}")
            }
            // A closed stream or a failed read ends the connection.
            dropped()
        }

        /**
         * Closes the connection and, when the module did not ask for it, reports the drop. The
         * first close marks the connection as ended, so a drop is reported once.
         */
        private fun dropped() {
            val unexpected = !isManualDisconnect
            disconnect()
            if (unexpected) {
                connectListener?.onDisconnected()
            }
        }
    }
}
