/*
 * Reads brightness from byte 0 and color temperature from byte 1; both stay -1 when the array is
 * null.
 */
package cn.rallatra.helper.common.data

import cn.rallatra.helper.util.HexUtil

class BrightnessAndColorTemp(dataArray:ByteArray?){

	var brightness:Int = -1
	var colorTemp:Int = -1

	init{
		dataArray?.let {
			this.brightness = HexUtil.byte2Int(it[0])
			this.colorTemp = HexUtil.byte2Int(it[1])
		}
	}

}
