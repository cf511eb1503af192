@file:JvmName("PakDeviceKt")

package cn.rallatra.helper.usb.pak.bean.pak

/**
 * Shared file-level tag used by PakDevice logging.
 */
internal val TAG = PakDevice::class.java.simpleName
