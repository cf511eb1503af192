/*
 * Decodes a beacon payload at fixed offsets when constructed; null input leaves all fields null.
 */
package cn.rallatra.helper.common.data

import cn.rallatra.helper.common.Version
import cn.rallatra.helper.common.enums.DeviceType
import cn.rallatra.helper.util.HexUtil

class Beacon(dataArray:ByteArray?){

	// 设备类型
	var deviceType:DeviceType? = null
	// 版本，由[1-5]和[6-9]两段组成
	var version:Version? = null
	// 硬件配置
	var hardwareConfig:ByteArray? = null
	// 硬件版本
	var hardwareVersion:Byte? = null
	var	versionLabel:Byte? = null
	init{
		// Needs at least 11 bytes; bytes 6 to 9 go to the Version and are read again as
		// hardwareConfig and hardwareVersion.
		dataArray?.let {
			deviceType = DeviceType.getDeviceType(HexUtil.byte2Int(it[0]))
			version = Version(it.copyOfRange(1,6),it.copyOfRange(6,10))
			hardwareConfig = it.copyOfRange(6,9)
			hardwareVersion = it[9]
			versionLabel = it[10]
		}
	}

}
