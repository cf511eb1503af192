/*
 * Decodes a light-sensor settings payload from fixed byte offsets when constructed; a null payload
 * leaves every field null.
 */
package cn.rallatra.helper.common.data

import cn.rallatra.helper.util.HexUtil

class AlsSetting(data:ByteArray?){


	var targetBrightness:ByteArray? = null
	var syncEnable:Int? = null
	var syncPeriod:Int? = null
	var syncAddress:ByteArray? = null
	var maxBrightnessFactor:Int? = null
	var minBrightnessFactor:Int? = null
	/**
	 * Needs at least 8 bytes, since indices 0 through 7 are read; shorter input throws.
	 */
	init{
		data?.let {
			this.targetBrightness = it.copyOfRange(0,2)
			this.syncEnable = HexUtil.byte2Int(it[2])
			this.syncPeriod = HexUtil.byte2Int(it[3])
			this.syncAddress = it.copyOfRange(4,6)
			this.maxBrightnessFactor = HexUtil.byte2Int(it[6])
			this.minBrightnessFactor = HexUtil.byte2Int(it[7])
		}
	}
}
