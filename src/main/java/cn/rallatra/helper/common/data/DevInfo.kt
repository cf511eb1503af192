/*
 * Decodes a device-info payload: byte 0 gives the device type and bytes 1 to 5 the version, with
 * no second segment; null input leaves both fields null.
 */
package cn.rallatra.helper.common.data

import cn.rallatra.helper.common.Version
import cn.rallatra.helper.common.enums.DeviceType
import cn.rallatra.helper.util.HexUtil

class DevInfo(dataArray:ByteArray?){


	var version:Version? = null
	// 设备类型
	var deviceType:DeviceType? = null
	init{
		dataArray?.let{
			deviceType = DeviceType.getDeviceType(HexUtil.byte2Int(it[0]))
			this.version = Version(it.copyOfRange(1,6),null)
		}
	}
}
