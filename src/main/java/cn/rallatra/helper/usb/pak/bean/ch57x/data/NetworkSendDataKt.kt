@file:JvmName("NetworkSendDataKt")

package cn.rallatra.helper.usb.pak.bean.ch57x.data

/**
 * Both are Int constants; compare after widening a ctrl byte, since 0x80 as a signed Byte is -128.
 */
const val SENSOR_MESSAGE = 0x7F   //传感器数据
const val CTRL_MESSAGE   = 0x80
