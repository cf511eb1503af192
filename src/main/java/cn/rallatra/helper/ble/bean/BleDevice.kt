/*
 * Copies a scan result's device name, address and RSSI into private fields at construction. It
 * stores the scan record bytes as converted by HexUtil.byteArray2HexStr, passing null when the
 * result has no record.
 */
package cn.rallatra.helper.ble.bean

import android.bluetooth.le.ScanResult

import cn.rallatra.helper.util.HexUtil

class BleDevice(scanResult: ScanResult) {
    private var name:String? = null
    private var mac:String? = null
    private var rssi = 0
    private var broadcast:String? = null

    init {
        val bluetoothDevice = scanResult.device
        name = bluetoothDevice.name
        mac = bluetoothDevice.address
        rssi = scanResult.rssi
        val record = scanResult.scanRecord
        val broadcastData = record?.bytes
        broadcast = HexUtil.byteArray2HexStr(broadcastData)
    }
}
