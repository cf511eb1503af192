/*
 * Stand-in for a lighting device (lamp, panel, sensor) behind a CH57x dongle or a gateway; devices
 * are not rebuilt. It answers each SEND payload addressed to it from its own state: the scan
 * opcode with its beacon, any other opcode with opcode+1 and the same opid, storing a parameter
 * that it is given and returning the one it holds.
 */
package cn.rallatra.helper.stubs

class MeshDevice(
    private val mac: ByteArray,
    private val type: Int,
    private val version: ByteArray,
    private val networkId: Int,
    private val address: Int,
    private val group: Int,
    private val rssi: Int = -60,
) {
    private val stored = HashMap<Int, ByteArray>()

    /** The RECV payloads this device sends for one SEND payload (none when not addressed). */
    fun answer(send: ByteArray): List<ByteArray> {
        if (send.size < 16 || u16(send, 13) != networkId) return emptyList()
        val target = u16(send, 11)
        if (target != 0xFFFF && target != (0xC000 or group) && target != address) return emptyList()
        val opCode = send[15].toInt() and 0xFF
        if (opCode and 0x7F == SCAN) {
            // beacon: type, version (5), hardware config (4), hardware version, version label
            val beacon = byteArrayOf(type.toByte()) + version + byteArrayOf(0x01, 0x02, 0x03, 0x04, 0x10)
            return listOf(reply(send, byteArrayOf(BEACON.toByte()) + beacon))
        }
        val hasOpid = opCode and 0x7F !in NO_OPID
        val opid = if (hasOpid && send.size > 16) send[16].toInt() and 0xFF else -1
        val paramAt = if (hasOpid) 17 else 16
        if (send.size > paramAt) stored[opid] = send.copyOfRange(paramAt, send.size)
        val head = if (opid >= 0) byteArrayOf((opCode + 1).toByte(), opid.toByte()) else byteArrayOf((opCode + 1).toByte())
        return listOf(reply(send, head + (stored[opid] ?: ByteArray(0))))
    }

    /** rssi, mac, ctrl and frame number of the request, own address, group, network, operate. */
    private fun reply(send: ByteArray, operate: ByteArray): ByteArray =
        byteArrayOf(rssi.toByte()) + mac + send.copyOfRange(7, 9) + be16(address) + be16(0xC000 or group) +
            be16(networkId) + operate

    companion object {
        const val SCAN = 0x03
        const val BEACON = 0x0A
        /** Opcodes whose parameter follows the opcode directly, with no opid. */
        val NO_OPID = setOf(0x01, 0x03, 0x04, 0x05, 0x0A, 0x0B, 0x10, 0x11, 0x12, 0x20, 0x21, 0x30, 0x31, 0x32, 0x33)

        fun u16(data: ByteArray, at: Int) = ((data[at].toInt() and 0xFF) shl 8) or (data[at + 1].toInt() and 0xFF)

        fun be16(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())
    }
}
