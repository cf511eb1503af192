/*
 * Stand-in for the smart-home pad gateway (a device, not rebuilt). It joins the multicast group
 * and answers each search frame (cmd 0x1000) with a frame whose JSON body describes itself, listens
 * for TCP and answers each command frame with a frame of the same cmd whose JSON body is computed
 * from the request, pushes notification frames (one or several joined, or a header alone), and can
 * drop its connections. It builds and checks
 * the F0 F1 len mac cmd checksum body frames itself.
 */
package cn.rallatra.helper.stubs

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import java.io.Closeable
import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

class PadGatewayStandIn(
    private val mac: String,
    private val name: String,
    tcpPort: Int = 9797,
    private val group: String = "224.0.0.1",
    searchPort: Int = 7979,
    private val replyPort: Int = 17979,
) : Closeable {
    private val multicast = MulticastSocket(searchPort).apply { joinGroup(InetAddress.getByName(group)) }
    private val server = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(tcpPort))
    }
    private val clients = CopyOnWriteArrayList<Socket>()

    /** The cmd of every command frame received over TCP, in order. */
    val received = LinkedBlockingQueue<Int>()

    init {
        thread(isDaemon = true) { answerSearches() }
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                clients += client
                thread(isDaemon = true) { serve(client) }
            }
        }
    }

    private fun answerSearches() {
        val buffer = ByteArray(1024)
        while (!multicast.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            runCatching { multicast.receive(packet) }.onFailure { return }
            val search = buffer.copyOf(packet.length)
            if (search.size < 14 || cmdOf(search) != 0x1000 || !checked(search)) continue
            val about = JSONObject().fluentPut("mac", mac).fluentPut("name", name).fluentPut("type", "pad")
            val reply = frame(0x1000, about.toJSONString().toByteArray())
            multicast.send(DatagramPacket(reply, reply.size, InetAddress.getByName(group), replyPort))
        }
    }

    private fun serve(client: Socket) {
        val input = DataInputStream(client.getInputStream())
        var count = 0
        while (true) {
            val head = ByteArray(4)
            runCatching { input.readFully(head) }.onFailure { return }
            val request = head + ByteArray(u16(head, 2) - 4).also { runCatching { input.readFully(it) }.onFailure { return } }
            val cmd = cmdOf(request)
            received.add(cmd)
            count++
            val body = request.copyOfRange(14, request.size)
            val answer = JSONObject().fluentPut("cmd", cmd).fluentPut("count", count).fluentPut("checksum", checked(request))
                .fluentPut("request", if (body.isEmpty()) null else JSON.parse(String(body)))
            synchronized(client) { runCatching { client.getOutputStream().write(frame(cmd, answer.toJSONString().toByteArray())) } }
        }
    }

    /**
     * Sends [times] notification frames, joined, to every connected client, in [pieces] separate
     * writes; a null body sends the header alone. A client whose connect has just returned may not
     * be accepted yet, so it waits up to 5 s for one.
     */
    fun push(cmd: Int, body: JSONObject?, pieces: Int = 1, times: Int = 1) {
        val end = System.currentTimeMillis() + 5000
        while (clients.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
        val one = frame(cmd, body?.toJSONString()?.toByteArray() ?: ByteArray(0))
        val bytes = (1..times).fold(ByteArray(0)) { all, _ -> all + one }
        val step = (bytes.size + pieces - 1) / pieces
        for (client in clients) synchronized(client) {
            bytes.asList().chunked(step).forEach {
                client.getOutputStream().apply { write(it.toByteArray()); flush() }
                Thread.sleep(50)
            }
        }
    }

    /** Closes every connection, as a gateway that restarts does. */
    fun drop() {
        clients.forEach { it.close() }
        clients.clear()
    }

    override fun close() {
        drop()
        server.close()
        multicast.close()
    }

    private fun frame(cmd: Int, body: ByteArray): ByteArray {
        val macBytes = ByteArray(6) { mac.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        return byteArrayOf(0xF0.toByte(), 0xF1.toByte()) + be16(14 + body.size) + macBytes + be16(cmd) + be16(sum(body)) + body
    }

    private fun checked(frame: ByteArray) = u16(frame, 12) == sum(frame.copyOfRange(14, frame.size))

    private fun cmdOf(frame: ByteArray) = u16(frame, 10)

    private fun sum(body: ByteArray) = body.sumOf { it.toInt() and 0xFF } and 0xFFFF

    private fun u16(bytes: ByteArray, at: Int) = ((bytes[at].toInt() and 0xFF) shl 8) or (bytes[at + 1].toInt() and 0xFF)

    private fun be16(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())
}
