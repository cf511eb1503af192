/*
 * Turns USB attach and detach broadcasts into CH57xDeviceListener calls. onReceive reads the
 * UsbDevice from the intent's EXTRA_DEVICE and keeps it only when its product id equals
 * UsbHelper.CH57xProductId. It then wraps the device in a CH57xDevice and passes it to
 * ch57xDeviceListener; any other action is ignored.
 */
package cn.rallatra.helper.usb.pak.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import cn.rallatra.helper.usb.pak.UsbHelper
import cn.rallatra.helper.usb.pak.bean.ch57x.CH57xDevice
import cn.rallatra.helper.usb.pak.listener.CH57xDeviceListener

class USBBroadcastReceiver : BroadcastReceiver() {
    private val TAG = "USBBroadcastReceiver"
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d(TAG,"onReceive:$intent")
        when (intent?.action) {
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                val device =
                    intent?.extras?.getParcelable<UsbDevice>(UsbManager.EXTRA_DEVICE)
                Log.d(TAG,"device attached:${device!!.deviceName}:${device.productId}")
                if (device.productId == UsbHelper.CH57xProductId) {
                    val ch57xDevice = CH57xDevice(device)
                    // With no listener assigned the event is simply dropped, so the listener has
                    // to be set before broadcasts arrive.
                    ch57xDeviceListener?.onDeviceAttached(ch57xDevice)
                }
            }
            UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                var device =
                    intent?.extras?.getParcelable<UsbDevice>(UsbManager.EXTRA_DEVICE)
                Log.d(TAG,"device detached:${device!!.deviceName}:${device.productId}")
                if (device.productId == UsbHelper.CH57xProductId) {
                    // A new wrapper is built here too, so it is a different object from the one
                    // passed on attach.
                    val ch57xDevice = CH57xDevice(device)
                    ch57xDeviceListener?.onDeviceDetached(ch57xDevice)
                }
            }
        }
    }

    var ch57xDeviceListener: CH57xDeviceListener? = null
}
