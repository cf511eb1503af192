/*
 * Splits a settings byte array into fixed fields: bytes 0–1 unicast address, 2–3 group address,
 * 4–5 network id and 6–7 password. Bytes 8–12 are single bytes for node type, network TTL, group
 * TTL, transmit times and slot size.
 */
package cn.rallatra.helper.common

import cn.rallatra.helper.util.GsonUtil

class NetworkSetting constructor(dataArray: ByteArray?) {
    var unicastAddr: ByteArray? = null
    var groupAddr: ByteArray? = null
    var nwkId: ByteArray? = null
    var password: ByteArray? = null
    var nodeType: Byte? = null
    var nwkTtl: Byte? = null
    var grpTtl: Byte? = null
    var txTimes: Byte? = null
    var slotSize: Byte? = null

    init {
        // Null input leaves every field null, and fewer than 13 bytes throws an index exception.
        dataArray?.let {
            unicastAddr = dataArray.copyOfRange(0, 2)
            groupAddr = dataArray.copyOfRange(2, 4)
            nwkId = dataArray.copyOfRange(4, 6)
            password = dataArray.copyOfRange(6, 8)
            nodeType = dataArray[8]
            nwkTtl = dataArray[9]
            grpTtl = dataArray[10]
            txTimes = dataArray[11]
            slotSize = dataArray[12]
        }
    }

    override fun toString(): String {
        return GsonUtil.toJson(this)
    }


}
