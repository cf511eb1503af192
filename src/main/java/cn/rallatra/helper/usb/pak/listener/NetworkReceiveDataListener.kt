/*
 * Single callback interface that hands an updated CH57xDevice to its implementer.
 */
package cn.rallatra.helper.usb.pak.listener

import cn.rallatra.helper.usb.pak.bean.ch57x.CH57xDevice

//贴了纸的设备（ch571/ch572的方案）
interface NetworkReceiveDataListener {
    fun onCH57xDeviceUpdate(ch57xDevice: CH57xDevice)
}
