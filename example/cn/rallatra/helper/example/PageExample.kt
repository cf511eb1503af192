/*
 * The example: under Robolectric it does the uni-app host's part and no more. It creates an
 * Activity and the three modules, hands each the page instance, starts the device stand-ins, calls
 * the JS methods in the order a page would and prints every callback event. Each step waits for the
 * event it expects before the page goes on. Run it with the command in README.md.
 */
package cn.rallatra.helper.example

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import cn.rallatra.helper.gw.uni.SmartHomeModule
import cn.rallatra.helper.stubs.Ch57xStandIn
import cn.rallatra.helper.stubs.DongleUsb
import cn.rallatra.helper.stubs.GatewayStandIn
import cn.rallatra.helper.stubs.HostPage
import cn.rallatra.helper.stubs.JsCallback
import cn.rallatra.helper.stubs.MeshDevice
import cn.rallatra.helper.stubs.PadGatewayStandIn
import cn.rallatra.helper.uni.BleModule
import cn.rallatra.helper.uni.PakModule
import cn.rallatra.helper.usb.pak.UsbHelper
import cn.rallatra.helper.util.HexUtil
import com.alibaba.fastjson.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PageExample {
    /**
     * setup() drives the Activity to the resumed state; every module in the example shares this
     * one Activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val page = HostPage(activity)

    private fun radio() = Ch57xStandIn(byteArrayOf(1, 4, 2, 0, 1), HexUtil.str2HexArray("0000000012345678"),
        HexUtil.str2HexArray("0101C00000000000010C000320"), listOf(
            MeshDevice(HexUtil.str2HexArray("112233445501"), 0x01, byteArrayOf(2, 0, 1, 0, 0), 1, 0x0001, 2),
            MeshDevice(HexUtil.str2HexArray("112233445502"), 0x03, byteArrayOf(2, 1, 0, 0, 0), 1, 0x0002, 2)))

    /**
     * Makes a named callback without waiting; use it where a callback must outlive one await or
     * receives more than one event.
     */
    private fun js(name: String) = JsCallback(name)

    /** Calls a JS method with a new callback named [name] and waits for its [event]. */
    private fun call(name: String, event: String, method: (JsCallback) -> Unit) = js(name).also {
        // The method runs before the wait, so an event raised synchronously inside it is already
        // queued when await looks for it.
        method(it)
        it.await(event)
    }

    /**
     * Later pairs with the same key overwrite earlier ones.
     */
    private fun options(vararg pairs: Pair<String, Any>) = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }

    private fun step(title: String) = println("\n== $title")

    /**
     * Broadcasts, permission answers and advertiser callbacks are posted to the paused main
     * looper; nothing is delivered until this runs its queued tasks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun page() {
        pakModuleOverGatewayThenDongle()
        bleModule()
        smartHomeModule()
    }

    private fun pakModuleOverGatewayThenDongle() {
        val gateway = GatewayStandIn("AA-BB-CC-00-00-01", "GW-1", radio())
        val pak = page.module(PakModule())
        // This init callback stays registered for the whole Pak part: every connect, disconnect,
        // dongle attach, reset and detach below also raises a connection event on it.
        val events = js("pak.init")
        step("PakModule.init, no dongle plugged in")
        pak.init(options("port" to 45000), events)
        events.await("init")

        step("PakModule.startSearch with nothing connected")
        // With neither a gateway nor a dongle connected, startSearch answers only
        // error_not_connect_device.
        call("pak.startSearch", "error_not_connect_device") { pak.startSearch(options("area" to 1, "group" to 2, "no" to 0), it) }

        step("PakModule.scanGateway: UDP broadcast, then DNS-SD finds and resolves _lsw._tcp.")
        val scan = js("pak.scanGateway")
        pak.scanGateway(JSONObject(), scan)
        // The first found comes from the UDP broadcast that GatewayStandIn answers.
        scan.await("found")
        val nsd = shadowOf(activity.getSystemService(NsdManager::class.java))
        val service = NsdServiceInfo().apply { serviceName = "gw-2"; serviceType = "_lsw._tcp." }
        // The DNS-SD half is driven by hand through the shadow NsdManager; the !! fails the run if
        // scanGateway registered no discovery listener for this service type.
        nsd.getDiscoveryListeners("_lsw._tcp.")!!.forEach { it.onServiceFound(service) }
        val resolved = NsdServiceInfo().apply { serviceName = "gw-2"; host = InetAddress.getByName("127.0.0.1"); port = 3001 }
        // Resolving gives the host and port, which yields the second found event.
        nsd.getResolveListeners(service)!!.forEach { it.onServiceResolved(resolved) }
        scan.await("found")

        step("PakModule.connectGateway")
        // The same address object is passed to disconnectGateway later.
        val address = options("address" to "127.0.0.1", "port" to 3001)
        call("pak.connectGateway", "connected") { pak.connectGateway(address, it) }
        // Besides connected on its own callback, the connection also raises a connection event on
        // the init callback.
        events.await("connection")
        pakDeviceJobs(pak, "gateway")

        step("PakModule.disconnectGateway")
        call("pak.disconnectGateway", "disconnected") { pak.disconnectGateway(address, it) }
        events.await("connection")
        // Closed only after disconnectGateway has answered disconnected.
        gateway.close()

        step("a CH57x dongle is plugged in; the user grants USB permission")
        val usbDevice = DongleUsb.device("/dev/bus/usb/001/002", radio())
        // false leaves the device without USB permission, so attaching alone does not connect it.
        shadowOf(activity.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(usbDevice, false)
        activity.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice))
        idle()
        // The grant must be in place before the permission broadcast; the connection event follows
        // only once both have happened and the looper has run.
        activity.getSystemService(UsbManager::class.java)!!.grantPermission(usbDevice)
        activity.sendBroadcast(Intent(UsbHelper.ACTION_USB_PERMISSION))
        idle()
        events.await("connection")
        pakDeviceJobs(pak, "dongle")

        step("PakModule dongle queries, setPassword, reset")
        call("pak.getDongleVersion", "data") { pak.getDongleVersion(JSONObject(), it) }
        call("pak.getDongleUid", "data") { pak.getDongleUid(JSONObject(), it) }
        call("pak.setPassword", "sent") { pak.setPassword(options("password" to "1234"), it) }
        // Waits for the one data event whose text holds this password field; any earlier data
        // event on the callback does not count.
        js("pak.getDongleNetworkSetting").also {
            pak.getDongleNetworkSetting(JSONObject(), it)
            it.awaitWhere { event -> event.getString("data")?.contains("\"password\":\"30BA\"") == true }
        }
        // reset answers reset on its callback and then raises a connection event on the init
        // callback.
        call("pak.reset", "reset") { pak.reset(JSONObject(), it) }
        events.await("connection")

        step("the dongle is unplugged")
        // Detaching the device raises a final connection event.
        activity.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice))
        idle()
        events.await("connection")
    }

    /**
     * Runs the same search and data jobs once over the gateway and once over the dongle, as over
     * names the link.
     */
    private fun pakDeviceJobs(pak: PakModule, over: String) {
        step("PakModule.startSearch over the $over")
        val area = options("area" to 1, "group" to 2, "no" to 0)
        val search = js("pak.startSearch")
        pak.startSearch(area, search)
        repeat(2) { search.await("found") }
        // The stopSearch callback is never awaited.
        pak.stopSearch(area, js("pak.stopSearch"))

        step("PakModule.sendCommand, setData and getData over the $over")
        call("pak.sendCommand", "data") { pak.sendCommand(options("command" to "00000000000000 80 01 0101 0001 0001 4C 13 64"), it) }
        // Spread into both calls below, so setData and getData address the same device.
        val device = arrayOf("deviceAddress" to "0001", "networkId" to "0001", "opid" to 0x14)
        call("pak.setData", "data") { pak.setData(options(*device, "opCode" to 0x4C, "param" to "32"), it) }
        call("pak.getData", "data") { pak.getData(options(*device, "opCode" to 0x4E), it) }
    }

    private fun bleModule() {
        val ble = page.module(BleModule())
        // Robolectric's shadow adapter; its scanner and advertiser record what the module starts.
        val adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter
        step("BleModule.init, openBluetooth")
        call("ble.init", "sent") { ble.init(JSONObject(), it) }
        call("ble.openBluetooth", "sent") { ble.openBluetooth(JSONObject(), it) }

        step("BleModule.startScan: the page asks for the Bluetooth permissions, the user grants them")
        val scan = js("ble.startScan")
        ble.startScan(JSONObject(), scan)
        // startScan has asked for the permissions through the Activity; the page reads that
        // request and grants every permission in it before answering.
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        // Only this answer lets BleHelper start the scan, so the scanner has no callbacks before
        // it.
        ble.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        val lamp = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01").also { shadowOf(it).setName("Lamp") }
        val result = ScanResult(lamp, ScanRecord.parseFromBytes(HexUtil.str2HexArray("0201060503F0050102")), -55, 0)
        // Hands the result to every callback registered on the shadow scanner, as the radio would.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        scan.await("found")
        call("ble.stopScan", "sent") { ble.stopScan(JSONObject(), it) }

        step("BleModule.startAdvertising, stopAdvertising, closeBluetooth")
        call("ble.startAdvertising", "sent") {
            ble.startAdvertising(options("data" to "0102", "timeout" to 5, "manufacturerId" to "05F0"), it)
            // Runs inside the call, before the wait, so the advertiser's posted start callback can
            // deliver sent.
            idle()
        }
        // Prints the AdvertiseData that the shadow advertiser last received.
        println("advertising: " + shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData)
        call("ble.stopAdvertising", "sent") { ble.stopAdvertising(JSONObject(), it) }
        call("ble.closeBluetooth", "sent") { ble.closeBluetooth(JSONObject(), it) }
    }

    private fun smartHomeModule() {
        val pad = PadGatewayStandIn("A1B2C3D4E5F6", "living room")
        val smartHome = page.module(SmartHomeModule())
        step("SmartHomeModule.init, scanGateway")
        call("smartHome.init", "init") { smartHome.init(JSONObject(), it) }
        call("smartHome.scanGateway", "found") { smartHome.scanGateway(JSONObject(), it) }

        step("SmartHomeModule.connect, onPadNotify, sendCommand, a pushed notification")
        val gateway = options("ip" to "127.0.0.1", "port" to 9797)
        // Kept because this same callback receives connected again after the module reconnects.
        val connect = call("smartHome.connect", "connected") { smartHome.connect(gateway, it) }
        val notify = js("smartHome.onPadNotify")
        // Registered before any push, so the pushed frame below reaches this callback.
        smartHome.onPadNotify(JSONObject(), notify)
        call("smartHome.sendCommand", "sent") {
            smartHome.sendCommand(JSONObject(gateway).fluentPut("cmd", 0x2001).fluentPut("body", """{"light":1}"""), it)
        }
        // The frame is written in three pieces; the cmd event arrives only once the module has put
        // them back together.
        pad.push(0x3001, options("scene" to "movie"), pieces = 3)
        notify.awaitWhere { it.containsKey("cmd") }

        step("30 s later the heartbeat arrives; then the gateway drops the connection and the module reconnects")
        val heartbeat = generateSequence { pad.received.poll(35, TimeUnit.SECONDS) }.first { it == 0x1001 }
        println("pad gateway received cmd 0x" + Integer.toHexString(heartbeat))
        pad.drop()
        // The longer wait covers the module's reconnect.
        connect.await("connected", 10000)

        step("SmartHomeModule.disconnect")
        call("smartHome.disconnect", "disconnected") { smartHome.disconnect(gateway, it) }
        // Closed after disconnect has answered.
        pad.close()
    }
}
