/*
 * Runs UdpReceiveThread on a loopback socket and sends it datagrams from a second socket. Every
 * listener call is turned into a string on a queue, which each test reads with a 5 s limit. JUnit
 * makes a new instance per test, so each test gets a fresh socket and thread, while
 * GatewayHelper.SECRET is static and is cleared after every test.
 */
package cn.rallatra.helper.gateway

import cn.rallatra.helper.gateway.bean.Gateway
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UdpReceiveThreadTest {
    /**
     * Port 0 picks a free port, which send reads back from localSocketAddress.
     */
    private val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())
    private val peer = DatagramSocket()
    private val heard = LinkedBlockingQueue<String>()
    /**
     * The listener is set before start, so no datagram can arrive while it is still unset.
     */
    private val thread = UdpReceiveThread(socket).apply {
        listener = object : UdpReceiveThread.ReceiveListener {
            override fun onGatewayFound(gateway: Gateway) = record("found ${gateway.deviceId}")
            override fun onConnected(gateway: Gateway) = record("connected ${gateway.dataPort}")
            override fun onDisconnected(gateway: Gateway) = record("disconnected")
            override fun onDataReceived(data: ByteArray) = record(data.joinToString(" "))
        }
        start()
    }

    private fun record(what: String) {
        heard.add(what)
    }

    private fun send(bytes: ByteArray) = peer.send(DatagramPacket(bytes, bytes.size, socket.localSocketAddress))

    /**
     * Returns null after 5 s of silence, which fails the assertEquals it feeds.
     */
    private fun next() = heard.poll(5, TimeUnit.SECONDS)

    @After
    fun tearDown() {
        thread.isStopped = true
        // SECRET is shared by every test, so a key copied in by one test must not carry over into
        // the next.
        GatewayHelper.SECRET.fill(0)
        // Closing the socket also ends the receive loop of the thread.
        socket.close()
        peer.close()
    }

    @Test
    fun jsonActionsAreRoutedUntilConnectedAndAlreadyConnectedCountsAsConnected() {
        send("""{"action":"found","version":"1.2","mac":"AA","deviceId":"GW-1"}""".toByteArray())
        assertEquals("found GW-1", next())
        // Connect replies are routed only while a gateway is set; before that, only found is
        // heard.
        thread.gateway = Gateway(InetAddress.getLoopbackAddress(), 3001)
        send("""{"action":"failed","version":"1.2","reason":"already connected"}""".toByteArray())
        // A failed reply whose reason is already connected is reported as onConnected. It carries
        // no port, and 3000 is the data port the test expects.
        assertEquals("connected 3000", next())
        thread.gateway = Gateway(InetAddress.getLoopbackAddress(), 3001)
        // A connected reply's port becomes the gateway's data port.
        send("""{"action":"connected","version":"1.2","port":4567}""".toByteArray())
        assertEquals("connected 4567", next())
    }

    @Test
    fun afterConnectingDatagramsAreDecodedWithTheXorKey() {
        // Fills only the first four bytes of the shared key.
        byteArrayOf(0x12, 0x34, 0x56, 0x78).copyInto(GatewayHelper.SECRET)
        thread.gateway = Gateway(InetAddress.getLoopbackAddress(), 3001).apply { isConnected = true }
        // Once the gateway is connected, datagrams are taken as XORed data and not parsed as JSON.
        send(GatewayHelper.xorData(byteArrayOf(0x55, 0xAA.toByte(), 0x11)))
        // 0x55, 0xAA, 0x11 printed as signed bytes.
        assertEquals("85 -86 17", next())
        // The key is applied byte by byte from index 0: 0x55^0x12 = 0x47, 0xAA^0x34 = 0x9E,
        // 0x11^0x56 = 0x47, 0x00^0x78 = 0x78.
        assertArrayEquals(byteArrayOf(0x47, 0x9E.toByte(), 0x47, 0x78), GatewayHelper.xorData(byteArrayOf(0x55, 0xAA.toByte(), 0x11, 0)))
    }

    @Test
    fun aClosedSocketEndsTheThread() {
        socket.close()
        // The blocked receive fails on the closed socket, and the thread must then end within 2 s.
        thread.join(2000)
        assertFalse(thread.isAlive)
    }
}
