/*
 * Stand-in for the CH57x radio module (a device, not rebuilt), as the USB dongle and the UDP
 * gateway carry it: it takes 55 AA cmd len payload crc16 frames, checks each CRC-16/MODBUS with
 * its own code, and answers from its own state: version, uid and network setting as stored,
 * SET_NWK stores the 13 bytes, HEART answers, SEND answers SEND_REP with a status and then the
 * devices' RECV frames.
 */
package cn.rallatra.helper.stubs

import java.io.ByteArrayOutputStream

class Ch57xStandIn(
    private val version: ByteArray,
    private val uid: ByteArray,
    @Volatile var network: ByteArray,
    private val devices: List<MeshDevice>,
) {
    /** The reply frames to one whole frame. */
    fun answer(frame: ByteArray): List<ByteArray> {
        val length = frame[3].toInt() and 0xFF
        val body = frame.copyOfRange(2, 4 + length)
        val crc = (frame[4 + length].toInt() and 0xFF) or ((frame[5 + length].toInt() and 0xFF) shl 8)
        val cmd = frame[2].toInt() and 0xFF
        if (crc != crc16(body)) return listOf(frame(ERROR, byteArrayOf(cmd.toByte())))
        val payload = body.copyOfRange(2, body.size)
        return when (cmd) {
            HEART -> listOf(frame(HEART + 1, byteArrayOf(0)))
            GET_VER -> listOf(frame(GET_VER + 1, version))
            GET_UID -> listOf(frame(GET_UID + 1, uid))
            GET_NWK -> listOf(frame(GET_NWK + 1, network))
            SET_NWK -> {
                val ok = payload.size == 13
                if (ok) network = payload
                listOf(frame(SET_NWK + 1, byteArrayOf(if (ok) 0 else 1)))
            }
            SEND -> {
                val status = if (payload.size >= 16) 0 else 1
                listOf(frame(SEND + 1, byteArrayOf(status.toByte()))) +
                    devices.flatMap { it.answer(payload) }.map { frame(RECV, it) }
            }
            else -> listOf(frame(ERROR, byteArrayOf(cmd.toByte())))
        }
    }

    /** Joins a byte stream into frames, as the module's serial input does. */
    inner class Framer {
        private val pending = ByteArrayOutputStream()

        fun feed(bytes: ByteArray): List<ByteArray> {
            pending.write(bytes)
            var data = pending.toByteArray()
            val replies = ArrayList<ByteArray>()
            while (true) {
                val head = (0 until data.size - 1).firstOrNull { data[it] == 0x55.toByte() && data[it + 1] == 0xAA.toByte() }
                    ?: break
                if (data.size < head + 4) break
                val end = head + 6 + (data[head + 3].toInt() and 0xFF)
                if (data.size < end) break
                replies += answer(data.copyOfRange(head, end))
                data = data.copyOfRange(end, data.size)
            }
            pending.reset()
            pending.write(data)
            return replies
        }
    }

    companion object {
        const val HEART = 0
        const val GET_VER = 2
        const val GET_UID = 4
        const val GET_NWK = 10
        const val SET_NWK = 12
        const val SEND = 16
        const val RECV = 18
        const val ERROR = 0xFF

        fun frame(cmd: Int, payload: ByteArray): ByteArray {
            val body = byteArrayOf(cmd.toByte(), payload.size.toByte()) + payload
            val crc = crc16(body)
            return byteArrayOf(0x55, 0xAA.toByte()) + body + byteArrayOf(crc.toByte(), (crc shr 8).toByte())
        }

        fun crc16(data: ByteArray): Int {
            var crc = 0xFFFF
            for (b in data) {
                crc = crc xor (b.toInt() and 0xFF)
                repeat(8) { crc = if (crc and 1 == 1) (crc shr 1) xor 0xA001 else crc shr 1 }
            }
            return crc
        }
    }
}
