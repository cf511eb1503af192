package cn.rallatra.helper.util

class CRC16Util {
    companion object {

        /**
         * CRC-16/MODBUS over len bytes from offset: reflected polynomial 0xA001, initial 0xFFFF.
         */
        fun CRC16_MODBUS(data: ByteArray, offset: Int, len: Int): Int {
            // Requires offset + len <= data.size. "123456789" gives 0x4B37, and len 0 returns
            // 0xFFFF.
            var crc = 0xFFFF
            for (i in offset until offset + len) {
                crc = crc xor (data[i].toInt() and 0xFF)
                for (bit in 0 until 8) {
                    crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1
                }
            }
            return crc
        }
    }
}
