/*
 * Converts between bytes, ints and hexadecimal text with Commons Codec Hex. byteArray2HexStr
 * upper-cases its output and can space it into byte pairs, and the int helpers keep only the low
 * 16 bits, packed into two bytes in either byte order.
 */
package cn.rallatra.helper.util

import java.util.Locale
import org.apache.commons.codec.binary.Hex

class HexUtil {
    companion object {

        /**
         * 十六进制字符串转整形
         */
        fun hex2Int(hexStr: String): Int {
            // Throws NumberFormatException on text that is not hexadecimal; "1F" gives 31.
            return hexStr.toInt(16)
        }

        fun byte2Hex(b: Byte): String {
            val chars = Hex.encodeHex(byteArrayOf(b))
            return String(chars)
        }

        fun int2Hex(i: Int): String {
            // Only the low byte is kept, so 0x1FF gives "ff", in lower case, unlike
            // byteArray2HexStr.
            val chars = Hex.encodeHex(byteArrayOf(i.toByte()))
            return String(chars)
        }

        fun int2ByteArrayLE(value: Int): ByteArray {
            // Bits above 16 are dropped; 0x1234 gives [0x34, 0x12].
            val byteArray = ByteArray(2)
            byteArray[1] = ((value shr 8) and 0xFF).toByte()
            byteArray[0] = ((value) and 0xFF).toByte()
            return byteArray
        }

        fun int2HexStringLE(i: Int): String {
            return byteArray2HexStr(int2ByteArrayLE(i))!!
        }

        fun int2ByteArrayBE(value: Int): ByteArray {
            val byteArray = ByteArray(2)
            byteArray[0] = ((value shr 8) and 0xFF).toByte()
            byteArray[1] = ((value) and 0xFF).toByte()
            return byteArray
        }

        fun byteArray2HexStr(byteArray: ByteArray?, split: Boolean = false): String? {
            if (byteArray == null) return null
            val chars = Hex.encodeHex(byteArray)
            var hex = String(chars).uppercase(Locale.ROOT)
            if (split) {
                val stringBuilder = StringBuilder()
                for (index in 0..<hex.length) {
                    stringBuilder.append(hex[index])
                    if (index < hex.length - 1) {
                        // A space follows every second character except the last, so [0x0A, 0xFF]
                        // becomes "0A FF".
                        if ((index + 1) % 2 == 0) {
                            stringBuilder.append(' ')
                        }
                    }
                }
                hex = stringBuilder.toString()
            }
            return hex
        }

        fun str2HexArray(str: String): ByteArray {
            // Spaces are stripped first so the spaced output of byteArray2HexStr decodes back; an
            // odd digit count makes decodeHex throw.
            val chars = str.replace(" +".toRegex(), "").toCharArray()
            return Hex.decodeHex(chars)
        }


        fun byteArray2Int(byteArray: ByteArray?): Int {
            var value = 0
            // Reads big-endian, so [0x01, 0x02] gives 258; a null array gives 0.
            byteArray?.forEachIndexed { index, byte ->
                // 使用 byte2Int 方法将字节转换为无符号整数
                value += (byte2Int(byte) shl 8 * (byteArray.size - 1 - index))
            }
            return value
        }


        fun byte2Int(b: Byte): Int {
            return b.toInt() and 0xFF
        }

    }
}
