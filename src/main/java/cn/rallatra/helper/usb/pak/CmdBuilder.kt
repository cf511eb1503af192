/*
 * Builds outgoing UART frames as bytes or hex text: a two-byte head, the command byte, a length
 * byte, the payload, then a CRC16 (Modbus) over command, length and payload. Query commands send a
 * zero length and no payload. SET_NWK, SEND and RECV carry the caller's data. Reply and error
 * codes cannot be built, so they give null after logging. buildCmdHexStr wraps buildCmd for
 * callers that send hex strings.
 */
package cn.rallatra.helper.usb.pak

import android.util.Log

import cn.rallatra.helper.common.enums.Cmd
import cn.rallatra.helper.util.CRC16Util
import cn.rallatra.helper.util.HexUtil

/**
 * 构建报文
 */
class CmdBuilder {
    companion object {
        private val TAG: String = CmdBuilder::class.java.simpleName
        val HEAD = byteArrayOf(
            0x55.toByte(),
            0xAA.toByte()
        )

        /**
         * 构建报文
         */
        fun buildCmd(cmd: Cmd, data: ByteArray?): ByteArray? {
            // This when is an expression over the enum, so it must cover every Cmd constant, and a
            // new constant needs a branch here.
            return when (cmd) {
                Cmd.UART_CMD_CODE_HEART,
                Cmd.UART_CMD_CODE_GET_VER,
                Cmd.UART_CMD_CODE_GET_UID,
                Cmd.UART_CMD_CODE_GET_NWK -> {
                    val bodyArray = byteArrayOf(
                        cmd.cmd.toByte(),
                        0.toByte()
                    )
                    val crcArray = HexUtil.int2ByteArrayLE(
                        CRC16Util.CRC16_MODBUS(
                            bodyArray,
                            0,
                            bodyArray.size
                        )
                    )
                    // For GET_VER the frame is the head, a 2-byte body, then the CRC bytes; the
                    // CRC covers only the body, not the head.
                    HEAD + bodyArray + crcArray
                }

                Cmd.UART_CMD_CODE_SET_NWK,
                Cmd.UART_CMD_CODE_SEND,
                Cmd.UART_CMD_CODE_RECV -> {
                    // data must be non-null here or !! throws. Its size is cut to one byte, so
                    // only payloads up to 255 bytes get a matching length byte. With 3 data bytes
                    // the body is 5 bytes.
                    val bodyArray = byteArrayOf(
                        cmd.cmd.toByte(),
                        data!!.size.toByte()
                    ) + data
                    val crcArray =
                        HexUtil.int2ByteArrayLE(CRC16Util.CRC16_MODBUS(bodyArray, 0, bodyArray.size))
                    HEAD + bodyArray + crcArray
                }
                Cmd.UART_CMD_CODE_HEART_REP,
                Cmd.UART_CMD_CODE_GET_VER_REP,
                Cmd.UART_CMD_CODE_GET_UID_REP,
                Cmd.UART_CMD_CODE_GET_NWK_REP,
                Cmd.UART_CMD_CODE_SET_NWK_REP,
                Cmd.UART_CMD_CODE_SEND_REP,
                Cmd.UART_CMD_CODE_RECV_REP -> {
                    Log.e(
                        TAG,
                        "接收数据，不可构建"
                    )
                    null
                }
                Cmd.UART_CMD_CODE_ERROR -> {
                    Log.e(
                        TAG,
                        "暂不处理"
                    )
                    null
                }

            }
        }

        fun buildCmdHexStr(cmd: Cmd, data: ByteArray?): String? {
            val bytes = buildCmd(cmd, data)
            return if (bytes != null) {
                HexUtil.byteArray2HexStr(bytes)
            } else {
                null
            }
        }
    }
}
