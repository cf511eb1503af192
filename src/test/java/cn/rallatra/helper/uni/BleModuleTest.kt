/*
 * Tests BleModule on a Robolectric Activity and the shadow Bluetooth adapter: switching the
 * adapter, scanning, advertising, and the wait for permissions. Some tests grant the permissions
 * up front; others let the module ask and then answer the Activity's last request as the user
 * would. Scan results are handed straight to the callbacks registered on the shadow scanner, and
 * advertiser answers are posted to the main looper, which the tests idle before waiting for sent.
 */
package cn.rallatra.helper.uni

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.pm.PackageManager
import android.os.Looper
import cn.rallatra.helper.stubs.HostPage
import cn.rallatra.helper.stubs.JsCallback
import cn.rallatra.helper.util.HexUtil
import cn.rallatra.helper.util.PermissionUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleModuleTest {
    private lateinit var activity: Activity
    private lateinit var ble: BleModule
    private lateinit var adapter: BluetoothAdapter
    /**
     * The four permissions grant() gives the application, so that the permission check passes
     * before any request is made.
     */
    private val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
    /**
     * The manufacturer ID is hex text; the test reads the data back under key 0x05F0.
     */
    private val advertise = JSONObject().fluentPut("data", "0102").fluentPut("timeout", 5).fluentPut("manufacturerId", "05F0")

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter
        ble = HostPage(activity).module(BleModule())
        ble.init(JSONObject(), JsCallback("init"))
    }

    private fun grant() = shadowOf(activity.application).grantPermissions(*permissions)

    /** The host answers the Activity's last permission request for the user. */
    private fun answerPermissionRequest(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        // The grant must be in place before the result is delivered, since the module only goes on
        // once the permissions are actually held.
        if (granted) grant()
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Answers with the same request code and permissions the Activity asked for, each set to
        // one result.
        ble.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    private fun scanResult(name: String, mac: String, record: String): ScanResult {
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        // RSSI -55 and timestamp 0; the raw record comes back unchanged as the broadcast field.
        return ScanResult(device, ScanRecord.parseFromBytes(HexUtil.str2HexArray(record)), -55, 0)
    }

    /** The radio hands a result to every scan that is running. */
    private fun deliver(result: ScanResult) = shadowOf(adapter.bluetoothLeScanner).scanCallbacks
        .forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }

    @Test
    fun openAndCloseBluetoothSwitchTheAdapter() {
        // Starts from off, so openBluetooth really has to switch the adapter on.
        shadowOf(adapter).setEnabled(false)
        val open = JsCallback("open")
        ble.openBluetooth(JSONObject(), open)
        open.await("sent")
        assertTrue(adapter.isEnabled)
        val close = JsCallback("close")
        ble.closeBluetooth(JSONObject(), close)
        close.await("sent")
        assertFalse(adapter.isEnabled)
    }

    @Test
    fun scanReportsEachResultAsFoundUntilStopped() {
        // Granted up front, so startScan registers its callback at once and the result can be
        // delivered straight away.
        grant()
        shadowOf(adapter).setEnabled(true)
        val scan = JsCallback("scan")
        ble.startScan(JSONObject(), scan)
        deliver(scanResult("Lamp", "AA:BB:CC:DD:EE:01", "0201060503F0050102"))
        // The data field holds JSON as text and is parsed again here; the RSSI comes back as
        // "-55".
        val found = JSON.parseObject(scan.await("found").getString("data"))
        assertEquals(listOf("Lamp", "AA:BB:CC:DD:EE:01", "-55", "0201060503F0050102"),
            listOf("name", "mac", "rssi", "broadcast").map { found.getString(it) })
        ble.stopScan(JSONObject(), JsCallback("stop"))
        // stopScan unregistered the callback, so this result reaches no callback.
        deliver(scanResult("Panel", "AA:BB:CC:DD:EE:02", "020106"))
        assertFalse(scan.receives("found"))
    }

    @Test
    fun advertisingSendsTheManufacturerDataOnceStartedAndFailsWithBluetoothOff() {
        grant()
        shadowOf(adapter).setEnabled(true)
        val started = JsCallback("advertise")
        ble.startAdvertising(advertise, started)
        // The shadow advertiser posts its start answer to the main looper; without idle, sent
        // never arrives.
        shadowOf(Looper.getMainLooper()).idle()
        started.await("sent")
        val data = shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData
        assertArrayEquals(byteArrayOf(1, 2), data.manufacturerSpecificData[0x05F0])
        // Bluetooth is turned off after stopping, so the next start fails with error.
        ble.stopAdvertising(JSONObject(), JsCallback("stop")).also { shadowOf(adapter).setEnabled(false) }
        val off = JsCallback("off")
        ble.startAdvertising(advertise, off)
        off.await("error")
    }

    @Test
    fun aScanWaitingForPermissionsStartsOnlyOnceGranted() {
        shadowOf(adapter).setEnabled(true)
        ble.startScan(JSONObject(), JsCallback("refused"))
        answerPermissionRequest(granted = false)
        // A refused request starts no scan.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
        ble.startScan(JSONObject(), JsCallback("granted"))
        answerPermissionRequest(granted = true)
        // Exactly one callback is registered: only the second scan starts.
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size)
    }

    @Test
    fun anAdvertisementWaitingForPermissionsFailsWhenRefused() {
        shadowOf(adapter).setEnabled(true)
        val refused = JsCallback("refused")
        ble.startAdvertising(advertise, refused)
        answerPermissionRequest(granted = false)
        // A refused advertisement answers error, unlike a refused scan, which only logs.
        refused.await("error")
        val granted = JsCallback("granted")
        ble.startAdvertising(advertise, granted)
        answerPermissionRequest(granted = true)
        // Same looper step as above, after the granted answer.
        shadowOf(Looper.getMainLooper()).idle()
        granted.await("sent")
    }

    @Test
    fun permissionUtilsAnswersEachRequestOnceAndARequestMadeAgainFromItsDenial() {
        var answers = 0
        PermissionUtils.requestBluetoothPermissions(activity, object : PermissionUtils.PermissionCallback {
            override fun onAllPermissionsGranted() {
                answers++
            }

            override fun onPermissionsDenied(deniedPermissions: List<String>) {
                // A denial counts 10 and asks again from inside the callback, which makes the next
                // answer belong to the new request.
                answers += 10
                PermissionUtils.requestBluetoothPermissions(activity, this)
            }
        })
        answerPermissionRequest(granted = false)
        answerPermissionRequest(granted = true)
        // This third answer must find no request left to fulfil: 11 means one denial plus one
        // grant.
        answerPermissionRequest(granted = true)
        assertEquals(11, answers)
    }
}
