/*
 * Decodes version bytes and four hardware config bytes into integers with HexUtil.byte2Int, and
 * formats the version as a dotted string.
 */
package cn.rallatra.helper.common

import cn.rallatra.helper.util.GsonUtil
import cn.rallatra.helper.util.HexUtil

class Version(dataArray: ByteArray?, hardwareConfig: ByteArray?) {

    var major: Int = 0
    var minor: Int = 0
    var reversion: Int = 0
    var build: ByteArray? = null
    var code1: Int = 0
    var code2: Int = 0
    var code3: Int = 0
    var code4: Int = 0

    init {
        // With fewer than 5 bytes, major, minor and reversion stay 0 and build stays null; extra
        // bytes are ignored.
        if (dataArray != null && dataArray.size >= 5) {
            major = HexUtil.byte2Int(dataArray[0])
            minor = HexUtil.byte2Int(dataArray[1])
            reversion = HexUtil.byte2Int(dataArray[2])
            build = dataArray.copyOfRange(3, 5)
        }
        // Only an exactly 4-byte config is read; otherwise all codes stay 0.
        if (hardwareConfig != null && hardwareConfig.size == 4) {
            code1 = HexUtil.byte2Int(hardwareConfig[0])
            code2 = HexUtil.byte2Int(hardwareConfig[1])
            code3 = HexUtil.byte2Int(hardwareConfig[2])
            code4 = HexUtil.byte2Int(hardwareConfig[3])
        }
    }

    /**
     * Build is left out: major 1, minor 2, reversion 3 gives "1.2.3".
     */
    fun getVersion(): String {
        return "$major.$minor.$reversion"
    }
    override fun toString(): String {
        return GsonUtil.toJson(this)
    }
}
