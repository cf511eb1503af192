/*
 * Callbacks for a CH57xDevice being attached, detached, or having its USB permission granted or
 * refused.
 */
package cn.rallatra.helper.usb.pak.listener

import cn.rallatra.helper.usb.pak.bean.ch57x.CH57xDevice

//贴了纸的设备（ch571/ch572的方案）
interface CH57xDeviceListener {
    fun onDeviceAttached(ch57xDevice: CH57xDevice)
    fun onDeviceDetached(ch57xDevice: CH57xDevice)
    fun onDevicePermission(ch57xDevice: CH57xDevice,granted: Boolean)
}
