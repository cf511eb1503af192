/*
 * Drives PakModule and the USB helpers under Robolectric against a Ch57xStandIn dongle that
 * DongleUsb exposes as a UsbDevice, and checks connection events, beacon search, command replies,
 * read framing, dongle queries and reconnects. Most tests first list the device in the shadow
 * UsbManager with plugIn, then build a PakModule through HostPage and init, whose JsCallback
 * receives the "connection" events. Attach, detach and permission intents are delivered by
 * broadcast, which idles the main looper so receivers have run before the next assertion. Every
 * test ends with a detach broadcast, so no connection outlives its test.
 */
package cn.rallatra.helper.uni

import android.app.Activity
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import cn.rallatra.helper.common.PasswordUtil
import cn.rallatra.helper.common.enums.Cmd
import cn.rallatra.helper.usb.pak.CmdBuilder
import cn.rallatra.helper.usb.pak.UsbHelper
import cn.rallatra.helper.usb.pak.bean.ch57x.CH57xDevice
import cn.rallatra.helper.usb.pak.listener.NetworkReceiveDataListener
import cn.rallatra.helper.usb.pak.thread.ReadDataThread
import cn.rallatra.helper.stubs.Ch57xStandIn
import cn.rallatra.helper.stubs.DongleUsb
import cn.rallatra.helper.stubs.HostPage
import cn.rallatra.helper.stubs.JsCallback
import cn.rallatra.helper.stubs.MeshDevice
import cn.rallatra.helper.util.HexUtil
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PakModuleDongleTest {
    private lateinit var activity: Activity
    private lateinit var page: HostPage
    /**
     * Each call builds a dongle with fresh state, holding version bytes, uid bytes, a network
     * setting and three mesh devices; the search test expects only the first two to answer group 2
     * of area 1, and the readers test relies on a fresh, empty Framer per call.
     */
    private fun newDongle() = Ch57xStandIn(byteArrayOf(1, 2, 3, 0, 9), byteArrayOf(0, 0, 0, 0, 0x12, 0x34, 0x56, 0x78),
        HexUtil.str2HexArray("0101C00000000000010C000320"), listOf(
            MeshDevice(HexUtil.str2HexArray("112233445501"), 0x01, byteArrayOf(2, 0, 1, 0, 0), 1, 0x0001, 2),
            MeshDevice(HexUtil.str2HexArray("112233445502"), 0x03, byteArrayOf(2, 1, 0, 0, 0), 1, 0x0002, 2),
            MeshDevice(HexUtil.str2HexArray("112233445503"), 0x04, byteArrayOf(1, 0, 0, 0, 0), 1, 0x0003, 3)))
    /**
     * JUnit makes a new instance per test, so this runs once per test and re-registers the dongle
     * under the same device name in DongleUsb.plugged, replacing the previous test's entry.
     */
    private val usbDevice = DongleUsb.device("/dev/bus/usb/001/002", newDongle())
    /**
     * A getter, because activity is only set in setUp.
     */
    private val usbManager get() = activity.getSystemService(UsbManager::class.java)!!

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        page = HostPage(activity)
    }

    /**
     * Detaching even when nothing was plugged in is harmless to the assertions and ends any USB
     * connection the module holds.
     */
    @After
    fun unplug() = broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED)

    private fun broadcast(action: String) {
        // Receivers read the device from EXTRA_DEVICE, so every broadcast carries the same
        // usbDevice.
        activity.sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, usbDevice))
        // Runs the queued main-looper work, so the receivers have handled the intent before this
        // returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * With permitted false the device is listed but cannot be opened until permission is granted.
     */
    private fun plugIn(permitted: Boolean = true) = shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice, permitted)

    /**
     * Returns the module with the callback that collects its "init" and "connection" events.
     */
    private fun initPak(): Pair<PakModule, JsCallback> {
        val events = JsCallback("init")
        val pak = page.module(PakModule())
        pak.init(JSONObject().fluentPut("port", 42000), events)
        return pak to events
    }

    @Test
    fun initWithDonglePluggedInConnectsOverUsb() {
        plugIn()
        val (_, events) = initPak()
        assertEquals("USB", events.await("connection")["data"])
    }

    @Test
    fun aDonglePermittedLaterConnectsOnThePermissionBroadcast() {
        plugIn(permitted = false)
        val (_, events) = initPak()
        // Waiting for "init" first makes the following no-connection check meaningful, since init
        // has then finished.
        events.await("init")
        assertFalse(events.receives("connection"))
        usbManager.grantPermission(usbDevice)
        // Permission alone is not enough; the module connects only when this broadcast arrives.
        broadcast(UsbHelper.ACTION_USB_PERMISSION)
        assertEquals("USB", events.await("connection")["data"])
    }

    @Test
    fun searchOfAGroupReportsEachBeaconOfThatGroupAsFound() {
        plugIn()
        val (pak, _) = initPak()
        val search = JsCallback("search")
        pak.startSearch(JSONObject().fluentPut("area", 1).fluentPut("group", 2).fluentPut("no", 0), search)
        // Exactly two found events are expected; each carries its beacon as a JSON string in
        // "data".
        val found = listOf(search.await("found"), search.await("found")).map { JSON.parseObject(it.getString("data")) }
        // The third mesh device is not in group 2, so no third event may arrive.
        assertFalse(search.receives("found"))
        assertEquals(setOf("11-22-33-44-55-01", "11-22-33-44-55-02"), found.map { it.getString("mac") }.toSet())
        val lamp = found.first { it.getString("mac").endsWith("01") }
        assertEquals("LAMP", lamp.getString("type"))
        assertEquals(listOf(1, 2, 1), listOf(lamp.getIntValue("area"), lamp.getIntValue("group"), lamp.getIntValue("no")))
        assertEquals(2, lamp.getJSONObject("version").getIntValue("major"))
    }

    @Test
    fun sendCommandAnswersSentThenTheDevicesData() {
        plugIn()
        val (pak, _) = initPak()
        val command = JsCallback("command")
        pak.sendCommand(JSONObject().fluentPut("command", "00000000000000 80 01 0101 0001 0001 4C 13 64"), command)
        // Status 0 in "sent" comes first, then the device's reply value in "data".
        assertEquals(0, command.await("sent")["data"])
        assertEquals("64", command.await("data")["data"])
        val get = JsCallback("getData")
        // Reads back through getData the value that the sendCommand above wrote.
        pak.getData(JSONObject().fluentPut("deviceAddress", "0001").fluentPut("networkId", "0001")
            .fluentPut("opCode", 0x4E).fluentPut("opid", 0x13), get)
        assertEquals("64", get.await("data")["data"])
    }

    @Test
    fun stopSearchEndsFoundEventsOfASearchOfAllGroups() {
        plugIn()
        val (pak, _) = initPak()
        val search = JsCallback("search")
        // A group of -1 asks for every group, so all three devices answer, one found event each.
        val everyGroup = JSONObject().fluentPut("area", 1).fluentPut("group", -1).fluentPut("no", 0)
        pak.startSearch(everyGroup, search)
        repeat(3) { search.await("found") }
        pak.stopSearch(everyGroup, JsCallback("stop"))
        // Sending the scan command directly would make the devices answer again, so this shows
        // stopSearch unhooks the found events rather than only stopping the scan.
        pak.sendCommand(JSONObject().fluentPut("command", "00000000000000 80 01 0101 FFFF 0001 83 05"), JsCallback("scan"))
        assertFalse(search.receives("found"))
    }

    @Test
    fun repliesReachTheCallbackOfTheirOwnOpid() {
        plugIn()
        val (pak, _) = initPak()
        val first = JsCallback("first")
        val second = JsCallback("second")
        // Two setData calls to the same device that differ only in opid and param; each reply must
        // go to its own callback, and the first gets nothing more.
        pak.setData(JSONObject().fluentPut("deviceAddress", "0001").fluentPut("networkId", "0001")
            .fluentPut("opCode", 0x4C).fluentPut("opid", 0x13).fluentPut("param", "64"), first)
        pak.setData(JSONObject().fluentPut("deviceAddress", "0001").fluentPut("networkId", "0001")
            .fluentPut("opCode", 0x4C).fluentPut("opid", 0x14).fluentPut("param", "32"), second)
        assertEquals("64", first.await("data")["data"])
        assertEquals("32", second.await("data")["data"])
        assertFalse(first.receives("data"))
    }

    @Test
    fun readerJoinsFramesSplitOverReadsAndSplitsJoinedOnes() {
        plugIn()
        val device = CH57xDevice(usbDevice)
        // Connects without PakModule, so only ReadDataThread handles the bytes.
        UsbHelper(activity).connect(device)
        val frames = LinkedBlockingQueue<String>()
        // The network listener does nothing; frames are collected through the ReceiveListener set
        // below.
        val reader = ReadDataThread(device, object : NetworkReceiveDataListener {
            override fun onCH57xDeviceUpdate(ch57xDevice: CH57xDevice) {}
        })
        reader.listener = object : ReadDataThread.ReceiveListener {
            override fun onDataReceived(data: ByteArray) {
                frames.add(HexUtil.byteArray2HexStr(data)!!)
            }
        }
        reader.start()
        // SEND_REP and three beacons: 106 bytes, read as 32 + 32 + 32 + 10; then three 7-byte
        // heartbeat answers written at once, read together
        val scan = CmdBuilder.buildCmd(Cmd.UART_CMD_CODE_SEND, HexUtil.str2HexArray("00000000000000 80 01 0101 FFFF 0001 83 05"))!!
        val heart = CmdBuilder.buildCmd(Cmd.UART_CMD_CODE_HEART, null)!!
        // Six rounds check that the reader's carried-over bytes stay aligned from one round to the
        // next.
        repeat(6) {
            for (command in listOf(scan, heart + heart + heart)) {
                UsbHelper.writeData(device, command)
                // The expected frames come from feeding the same bytes to a new dongle's Framer;
                // each must arrive in order within 5 seconds, and a timeout yields null, which
                // fails the comparison.
                newDongle().Framer().feed(command).forEach { assertEquals(HexUtil.byteArray2HexStr(it), frames.poll(5, TimeUnit.SECONDS)) }
            }
        }
        reader.isStopped = true
    }

    @Test
    fun heartbeatAndDeviceInfoQueriesFillTheConnectedDonglesFields() {
        plugIn()
        initPak()
        // After initPak exactly one connected dongle is expected.
        val device = UsbHelper(activity).deviceList().single()
        UsbHelper.queryDeviceInfo(device)
        UsbHelper.startHeartBeat(device, 100)
        val end = System.currentTimeMillis() + 8000
        // Polls every 50 ms for up to 8 seconds until the network setting has arrived and
        // lastHeart is back to 0.
        while ((device.networkSetting == null || device.lastHeart != 0) && System.currentTimeMillis() < end) Thread.sleep(50)
        UsbHelper.stopHeartBeat(device)
        // The dongle's version bytes 1,2,3 must read as "1.2.3" and its uid's last four bytes as
        // 0x12345678.
        assertEquals(listOf("1.2.3", 0x12345678L, 0), listOf(device.version, device.uid, device.lastHeart))
        assertEquals("0101", HexUtil.byteArray2HexStr(device.networkSetting!!.unicastAddr))
    }

    @Test
    fun dongleQueriesAnswerFromTheDongleAndSetPasswordStoresItsCrc() {
        plugIn()
        val (pak, _) = initPak()
        val version = JsCallback("version")
        pak.getDongleVersion(JSONObject(), version)
        assertEquals("1.2.3", JSON.parseObject(version.await("data").getString("data")).getString("version"))
        val password = JsCallback("password")
        pak.setPassword(JSONObject().fluentPut("password", "1234"), password)
        assertEquals(0, password.await("sent")["data"])
        val network = JsCallback("network")
        pak.getDongleNetworkSetting(JSONObject(), network)
        // Skips "data" events that carry no networkSetting.
        val setting = network.awaitWhere { it["event"] == "data" && it.getString("data").contains("networkSetting") }
        // The stored password is expected as the hex of PasswordCRC("1234").
        assertEquals(HexUtil.byteArray2HexStr(PasswordUtil.PasswordCRC("1234")),
            JSON.parseObject(setting.getString("data")).getJSONObject("networkSetting").getString("password"))
    }

    @Test
    fun resetAndReattachReconnectTheDongle() {
        plugIn()
        val (pak, events) = initPak()
        events.await("connection")
        val reset = JsCallback("reset")
        pak.reset(JSONObject(), reset)
        // A reset must be followed by a new "USB" connection event.
        reset.await("reset")
        assertEquals("USB", events.await("connection")["data"])
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED)
        assertEquals("NONE", events.await("connection")["data"])
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        assertEquals("USB", events.await("connection")["data"])
        val version = JsCallback("version")
        // A version query after re-attaching shows that the new connection carries traffic.
        pak.getDongleVersion(JSONObject(), version)
        version.await("data")
    }

    @Test
    fun connectionEventsGoToTheCallbackOfTheLatestInit() {
        plugIn()
        val (pak, first) = initPak()
        first.await("connection")
        val second = JsCallback("init again")
        // A second init on the same module moves connection events to the new callback.
        pak.init(JSONObject().fluentPut("port", 42000), second)
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED)
        assertEquals("NONE", second.await("connection")["data"])
    }

    @Test
    fun anUnpluggedDongleLeavesTheDeviceList() {
        plugIn()
        val helper = UsbHelper(activity)
        assertEquals(1, helper.deviceList().size)
        // deviceList follows the UsbManager's current list, so removing the device empties it.
        shadowOf(usbManager).removeUsbDevice(usbDevice)
        assertTrue(helper.deviceList().isEmpty())
    }

    @Test
    fun withNothingConnectedSearchAndCommandsAnswerNotConnected() {
        // Nothing is plugged in, so search, stop and data requests must fail with
        // error_not_connect_device, or never report "sent".
        val (pak, _) = initPak()
        val search = JsCallback("search")
        pak.startSearch(JSONObject(), search)
        search.await("error_not_connect_device")
        val stop = JsCallback("stop")
        pak.stopSearch(JSONObject(), stop)
        stop.await("error_not_connect_device")
        val command = JsCallback("command")
        pak.getData(JSONObject().fluentPut("deviceAddress", "0001").fluentPut("networkId", "0001").fluentPut("opCode", 0x4E), command)
        assertFalse(command.receives("sent"))
    }
}
