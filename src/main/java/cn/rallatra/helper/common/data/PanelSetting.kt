/*
 * Decodes a panel settings payload at fixed offsets; a null array leaves all fields null.
 */
package cn.rallatra.helper.common.data

import cn.rallatra.helper.util.HexUtil

class PanelSetting(data:ByteArray?){


	var brightnessMode:ByteArray? = null
	var channelMonitorEnable:ByteArray? = null
	var functionKey:ByteArray? = null
	var messageMode:Int? = null
	var controlMode:Int? = null
	// 控制设备地址
	var controlAddress:ByteArray? = null
	// 按键值
	var keyValue:ByteArray? = null

	// [0]消息模式，[1]控制模式，[2-3]控制设备地址，[4..]按键值
	init{
		// Needs at least 4 bytes; exactly 4 gives an empty keyValue.
		data?.let {
			this.messageMode =  HexUtil.byte2Int(it[0])
			this.controlMode = HexUtil.byte2Int(it[1])
			this.controlAddress = it.copyOfRange(2,4)
			this.keyValue = it.copyOfRange(4,it.size)
		}
	}
}
