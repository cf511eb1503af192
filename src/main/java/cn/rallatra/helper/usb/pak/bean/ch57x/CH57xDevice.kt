package cn.rallatra.helper.usb.pak.bean.ch57x

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

import cn.rallatra.helper.common.NetworkSetting
import cn.rallatra.helper.util.GsonUtil

import java.io.Serializable

/**
 * The Android USB objects are transient, so the JSON of a dongle holds only its own fields.
 * Identity is the wrapped UsbDevice: equal devices make equal wrappers, so it can key sets and
 * maps.
 */
class CH57xDevice(device: UsbDevice) : Serializable {
    override fun toString(): String {
        return GsonUtil.toJson(this)
    }

    override fun hashCode(): Int {
        return device?.hashCode() ?: 0
    }

    override fun equals(other: Any?): Boolean {
        if (other is CH57xDevice) {
            // A wrapper whose device is null equals nothing, not even itself, and its hashCode is
            // 0.
            if (device == null) {
                return false
            }
            return device!!.equals(other.device)
        }
        return false
    }

    @Transient var device: UsbDevice?
    @Transient var usbInterface: UsbInterface? = null
    @Transient var readEndpoint: UsbEndpoint? = null
    /**
     * The max package sizes stay 0 until set by code outside this class.
     */
    var readMaxPackage: Int = 0
    @Transient var writeEndpoint: UsbEndpoint? = null
    var writeMaxPackage: Int = 0
    @Transient var connection: UsbDeviceConnection? = null
    var isConnect: Boolean = false
    var version: String? = null
    var uid: Long? = null
    /**
     * -1 means no heartbeat reply yet. Otherwise it holds HeartData.code.
     */
    var lastHeart: Int = -1
    var networkSetting: NetworkSetting? = null //Usb 设备组网设置

    init {
        this.device = device
    }
}
