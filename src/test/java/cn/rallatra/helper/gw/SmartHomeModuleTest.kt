package cn.rallatra.helper.gw

import android.app.Activity
import cn.rallatra.helper.gw.uni.SmartHomeModule
import cn.rallatra.helper.stubs.HostPage
import cn.rallatra.helper.stubs.JsCallback
import cn.rallatra.helper.stubs.PadGatewayStandIn
import com.alibaba.fastjson.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SmartHomeModuleTest {
    private lateinit var module: SmartHomeModule
    /**
     * Created with the test instance, so it is already listening when setUp runs.
     */
    private val pad = PadGatewayStandIn("A1B2C3D4E5F6", "living room")
    private val gateway = JSONObject().fluentPut("ip", "127.0.0.1").fluentPut("port", 9797)

    @Before
    fun setUp() {
        module = HostPage(Robolectric.buildActivity(Activity::class.java).setup().get()).module(SmartHomeModule())
        module.init(JSONObject(), JsCallback("init"))
    }

    @After
    fun tearDown() {
        // Called even in tests that never connected.
        module.disconnect(gateway, JsCallback("tearDown"))
        pad.close()
    }

    /**
     * Returns the connect callback so a test can wait for later connected events on it.
     */
    private fun connect(): JsCallback = JsCallback("connect").also {
        module.connect(gateway, it)
        it.await("connected")
    }

    @Test
    fun scanReportsTheGatewayWithItsAddressAndTcpPortAndScanningAgainEndsTheEarlierScan() {
        val scan = JsCallback("scan")
        module.scanGateway(JSONObject(), scan)
        val found = scan.await("found").getJSONObject("data")
        // Name, address and TCP port are all read back as strings.
        assertEquals(listOf("living room", "127.0.0.1", "9797"), listOf("name", "ip", "port").map { found.getString(it) })
        val again = JsCallback("again")
        module.scanGateway(JSONObject(), again)
        again.await("found")
        // Starting a new scan ends the earlier one, so that callback gets no found event for it.
        assertFalse(scan.receives("found"))
    }

    @Test
    fun connectingWhereNothingListensAnswersError() {
        val connect = JsCallback("connect")
        // Nothing listens on 9798, so the connect fails and answers error.
        module.connect(JSONObject().fluentPut("ip", "127.0.0.1").fluentPut("port", 9798), connect)
        assertTrue(connect.await("error").getString("msg").startsWith("Connection failed"))
    }

    @Test
    fun commandsGetTheirReplyAndPushedFramesReachThePadListener() {
        connect()
        val notify = JsCallback("notify")
        module.onPadNotify(JSONObject(), notify)
        val command = JsCallback("command")
        module.sendCommand(JSONObject(gateway).fluentPut("cmd", 0x2001).fluentPut("body", """{"light":1}"""), command)
        // The reply carries the command code and the request body parsed back as JSON.
        val reply = command.await("sent").getJSONObject("data")
        assertEquals(0x2001, reply.getIntValue("cmd"))
        assertEquals(1, reply.getJSONObject("request").getIntValue("light"))
        // Sent in three pieces; the pushed event arrives only once the module has joined them.
        pad.push(0x3001, JSONObject().fluentPut("scene", "movie"), pieces = 3)
        val pushed = notify.awaitWhere { it.containsKey("cmd") }
        assertEquals(0x3001, pushed.getIntValue("cmd"))
        assertEquals("movie", pushed.getJSONObject("data").getString("scene"))
        // The pushed frame goes to the onPadNotify callback and not to the command's callback.
        assertFalse(command.receives("sent"))
    }

    @Test
    fun pushedFramesWithoutBodyOrJoinedInOneWriteKeepTheConnection() {
        connect()
        val notify = JsCallback("notify")
        module.onPadNotify(JSONObject(), notify)
        // A frame with no body comes first; the connection must survive it for the frames that
        // follow.
        pad.push(0x3002, null)
        // times = 2 writes two frames in a single write, and the test expects each as its own cmd
        // event.
        pad.push(0x3001, JSONObject().fluentPut("scene", "movie"), times = 2)
        repeat(2) { assertEquals(0x3001, notify.awaitWhere { it.containsKey("cmd") }.getIntValue("cmd")) }
    }

    @Test
    fun aCommandWithoutBodySendsNone() {
        connect()
        val command = JsCallback("command")
        module.sendCommand(JSONObject(gateway).fluentPut("cmd", 0x2002), command)
        val reply = command.await("sent").getJSONObject("data")
        // A command without body still gets a reply, with a true checksum and no request field.
        assertTrue(reply.getBooleanValue("checksum") && !reply.containsKey("request"))
    }

    @Test
    fun disconnectAnswersDisconnectedAndEndsTheSendingThread() {
        // Counts live threads with a method named like startSending on their stack; the count
        // before connecting is the baseline.
        fun senders() = Thread.getAllStackTraces().values.count { trace -> trace.any { it.methodName.contains("startSending") } }
        val before = senders()
        connect()
        val command = JsCallback("command")
        module.sendCommand(JSONObject(gateway).fluentPut("cmd", 0x2002), command)
        command.await("sent")
        val disconnect = JsCallback("disconnect")
        module.disconnect(gateway, disconnect)
        disconnect.await("disconnected")
        val end = System.currentTimeMillis() + 5000
        // Gives the sending thread up to 5 s to end after disconnected.
        while (senders() > before && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(senders() <= before)
    }

    @Test
    fun theConnectionBeatsEvery30SecondsAndComesBackAfterADrop() {
        val connect = connect()
        assertEquals(0x1001, pad.received.poll(35, TimeUnit.SECONDS))
        pad.drop()
        // The same connect callback receives connected again once the module has reconnected after
        // the drop.
        connect.await("connected", 10000)
    }
}
