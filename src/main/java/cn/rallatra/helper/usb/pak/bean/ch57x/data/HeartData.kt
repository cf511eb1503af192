package cn.rallatra.helper.usb.pak.bean.ch57x.data

import cn.rallatra.helper.util.HexUtil

import java.io.Serializable

/**
 * 心跳应答实体: the first payload byte is the dongle's status code.
 */
class HeartData(dataArray: ByteArray?) : Serializable {
    /**
     * Stays 0 when the payload is null or empty.
     */
    var code: Int = 0
    init {
        dataArray?.firstOrNull()?.let {
            this.code = HexUtil.byte2Int(it)
        }
    }
}
