/*
 * Wraps the Activity's Bluetooth adapter to switch it on and off, run an LE scan and send a
 * non-connectable advertisement. Scans and advertisements go through withPermissions, which runs
 * the work at once when the Bluetooth permissions are already held, or else later when
 * PermissionUtils reports the user's answer. The adapter is looked up again on every use. One scan
 * callback and one advertise callback are stored, and each start first stops the one it replaces,
 * so stopScan and stopAdvertising can hand the platform the same object it was started with.
 */
package cn.rallatra.helper.ble

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.util.Log

import cn.rallatra.helper.ble.bean.BleDevice
import cn.rallatra.helper.util.PermissionUtils

/**
 * Bluetooth LE for BleModule: switching the adapter, scanning and advertising. Scans and
 * advertisements ask for the Bluetooth permissions first and go on once they are granted.
 */
@SuppressLint("MissingPermission")
class BleHelper(private val activity: Activity) {
    private val TAG = BleHelper::class.java.simpleName
    /**
     * The platform identifies a running scan by this object, so stopScan can end only the scan
     * whose callback is still stored here.
     */
    private var scanCallback: ScanCallback? = null
    private var advertiseCallback: AdvertiseCallback? = null

    /**
     * Looked up on each access rather than cached; it is null when the Activity has no Bluetooth
     * service, and every caller treats that as failure.
     */
    private val adapter: BluetoothAdapter?
        get() = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    fun interface DeviceScanCallback {
        fun onDeviceFound(device: BleDevice)
    }

    interface AdvertisingCallback {
        fun onSuccess()
        fun onFail(errorMsg: String)
    }

    /**
     * An adapter that is already on succeeds without calling enable(); enable() returning false
     * reports fail.
     */
    fun openBluetooth(success: () -> Unit, fail: () -> Unit) {
        val adapter = adapter ?: return fail()
        if (adapter.isEnabled || adapter.enable()) success() else fail()
    }

    /**
     * Mirrors openBluetooth: an adapter that is already off succeeds at once.
     */
    fun closeBluetooth(success: () -> Unit, fail: () -> Unit) {
        val adapter = adapter ?: return fail()
        if (!adapter.isEnabled || adapter.disable()) success() else fail()
    }

    /**
     * Null filters report every result. If the permissions are refused, or the adapter has no LE
     * scanner (for example, while Bluetooth is off), only a log line is written and callback never
     * hears of it.
     */
    fun startScan(filters: List<ScanFilter>?, callback: DeviceScanCallback) {
        withPermissions({
            val scanner = adapter?.bluetoothLeScanner
            if (scanner == null) {
                Log.e(TAG, "bluetooth off")
                return@withPermissions
            }
            // Unregisters any earlier scan before its stored callback is overwritten; otherwise
            // that scan could no longer be stopped.
            stopScan()
            val scanCallback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    callback.onDeviceFound(BleDevice(result))
                }

                // Each result of a batch is reported on its own, just as single results are.
                override fun onBatchScanResults(results: MutableList<ScanResult>) {
                    results.forEach { callback.onDeviceFound(BleDevice(it)) }
                }
            }
            this.scanCallback = scanCallback
            scanner.startScan(filters, ScanSettings.Builder().build(), scanCallback)
        }, { Log.e(TAG, "scan permissions denied:$it") })
    }

    fun stopScan() {
        scanCallback?.let { adapter?.bluetoothLeScanner?.stopScan(it) }
        scanCallback = null
    }

    /**
     * Advertises data as the manufacturer data of manufacturerId for timeout milliseconds.
     */
    fun sendAdvertise(manufacturerId: Int, data: ByteArray, timeout: Int, callback: AdvertisingCallback) {
        withPermissions({
            // A disabled adapter fails through callback here, unlike startScan, which only logs.
            val advertiser = adapter?.takeIf { it.isEnabled }?.bluetoothLeAdvertiser
                ?: return@withPermissions callback.onFail("蓝牙未开启")
            stopAdvertising()
            // AdvertiseSettings takes the timeout in milliseconds, up to 180000, and throws for
            // values outside that range; 0 means no timeout.
            val settings = AdvertiseSettings.Builder().setTimeout(timeout).setConnectable(false).build()
            val advertiseData = AdvertiseData.Builder().addManufacturerData(manufacturerId, data).build()
            val advertiseCallback = object : AdvertiseCallback() {
                // The platform answers start asynchronously, so onSuccess or onFail comes later,
                // not from within sendAdvertise.
                override fun onStartSuccess(settingsInEffect: AdvertiseSettings) = callback.onSuccess()
                override fun onStartFailure(errorCode: Int) = callback.onFail("广播失败:$errorCode")
            }
            this.advertiseCallback = advertiseCallback
            advertiser.startAdvertising(settings, advertiseData, advertiseCallback)
        }, { callback.onFail("用户拒绝蓝牙权限:$it") })
    }

    fun stopAdvertising() {
        advertiseCallback?.let { adapter?.bluetoothLeAdvertiser?.stopAdvertising(it) }
        advertiseCallback = null
    }

    /**
     * granted runs synchronously when the permissions are already held; otherwise exactly one of
     * the two lambdas runs once the request is answered.
     */
    private fun withPermissions(granted: () -> Unit, denied: (List<String>) -> Unit) {
        if (PermissionUtils.hasBluetoothPermissions(activity)) {
            return granted()
        }
        PermissionUtils.requestBluetoothPermissions(activity, object : PermissionUtils.PermissionCallback {
            override fun onAllPermissionsGranted() = granted()
            override fun onPermissionsDenied(deniedPermissions: List<String>) = denied(deniedPermissions)
        })
    }
}
