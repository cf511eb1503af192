/*
 * Stand-in for a UDP lighting gateway (a device, not rebuilt). On its control port it answers the
 * JSON actions it receives: "scan" with "found" and its mac and deviceId, "connect" with
 * "connected" and the data port it listens on, "disconnect" with "disconnected". On the data port
 * it takes XOR-coded dongle frames, answers them through the same CH57x radio as the dongle stand-in
 * (SEND_REP, then the devices' RECV frames) and codes each answer with the key from "connect".
 */
package cn.rallatra.helper.stubs

import com.alibaba.fastjson.JSONObject
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.concurrent.thread

class GatewayStandIn(
    private val mac: String,
    private val deviceId: String,
    private val radio: Ch57xStandIn,
    controlPort: Int = 3001,
) : Closeable {
    private val control = DatagramSocket(null as InetSocketAddress?).apply {
        reuseAddress = true
        bind(InetSocketAddress(controlPort))
    }
    private val data = DatagramSocket()
    @Volatile private var key = ByteArray(0)

    init {
        thread(isDaemon = true) { serve(control, ::answerAction) }
        thread(isDaemon = true) {
            val framer = radio.Framer()
            serve(data) { packet, bytes -> framer.feed(xor(bytes)).forEach { send(data, xor(it), packet.socketAddress) } }
        }
    }

    private fun answerAction(packet: DatagramPacket, bytes: ByteArray) {
        val request = JSONObject.parseObject(String(bytes))
        val reply = JSONObject().fluentPut("version", "1.2")
        var to = packet.socketAddress
        when (request.getString("action")) {
            "scan" -> reply.fluentPut("action", "found").fluentPut("mac", mac).fluentPut("deviceId", deviceId)
            "connect" -> {
                key = request.getString("secretKey").replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                reply.fluentPut("action", "connected").fluentPut("port", data.localPort)
                to = InetSocketAddress(packet.address, request.getIntValue("port"))
            }
            "disconnect" -> reply.fluentPut("action", "disconnected")
            else -> return
        }
        send(control, reply.toJSONString().toByteArray(), to)
    }

    private fun serve(socket: DatagramSocket, handle: (DatagramPacket, ByteArray) -> Unit) {
        val buffer = ByteArray(2048)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            runCatching { socket.receive(packet) }.onFailure { return }
            handle(packet, buffer.copyOf(packet.length))
        }
    }

    private fun send(socket: DatagramSocket, bytes: ByteArray, to: java.net.SocketAddress) =
        socket.send(DatagramPacket(bytes, bytes.size, to))

    private fun xor(bytes: ByteArray) =
        if (key.isEmpty()) bytes else ByteArray(bytes.size) { (bytes[it].toInt() xor key[it % key.size].toInt()).toByte() }

    override fun close() {
        control.close()
        data.close()
    }
}
