/*
 * Reads a byte array of up to eight bytes as an unsigned Long, in big- or little-endian order; an
 * empty array gives 0.
 */
package cn.rallatra.helper.util

class NumUtil {

    companion object {

        fun toLongBE(byteArray: ByteArray): Long {
            require(byteArray.size <= 8) { "Array length exceeds the maximum size for a Long value." }

            var result = 0L
            for (i in byteArray.indices) {
                val byteValue = byteArray[i].toLong() and 0xFF // Convert byte to unsigned value
                // Each step shifts the earlier bytes up by one byte, so [0x01, 0x02] gives 258.
                result = (result shl 8) or byteValue
            }
            return result
        }

        fun toLongLE(byteArray: ByteArray): Long {
            require(byteArray.size <= 8) { "Array length exceeds the maximum size for a Long value." }

            var result = 0L
            // Walking from the last byte makes it the most significant, so [0x01, 0x02] gives 513.
            for (i in byteArray.size - 1 downTo 0) {
                val byteValue = byteArray[i].toLong() and 0xFF // Convert byte to unsigned value
                result = (result shl 8) or byteValue
            }
            return result
        }
    }
}
