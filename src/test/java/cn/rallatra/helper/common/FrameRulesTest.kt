/*
 * Checks the two frame formats, the password CRC, and two parsers, on fixed bytes and without any
 * device. Dongle frames start with 55 AA and end with a CRC-16/MODBUS, low byte first. Gateway
 * frames give their whole length and end with a byte sum of the body.
 */
package cn.rallatra.helper.common

import cn.rallatra.helper.common.data.Operate
import cn.rallatra.helper.common.enums.Cmd
import cn.rallatra.helper.common.enums.DeviceType
import cn.rallatra.helper.gw.Protocol
import cn.rallatra.helper.usb.pak.CmdBuilder
import cn.rallatra.helper.usb.pak.bean.ch57x.Ch57xData
import cn.rallatra.helper.usb.pak.bean.ch57x.data.NetworkReceiveData
import cn.rallatra.helper.usb.pak.bean.pak.PakDevice
import cn.rallatra.helper.util.CRC16Util
import cn.rallatra.helper.util.HexUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrameRulesTest {
    @Test
    fun dongleFramesCarryALittleEndianModbusCrcThatTheParserChecks() {
        // 0x4B37 is the standard check value of this CRC over the nine digits; the leading x shows
        // that offset is honoured.
        assertEquals(0x4B37, CRC16Util.CRC16_MODBUS("x123456789".toByteArray(), 1, 9))
        val frame = CmdBuilder.buildCmd(Cmd.UART_CMD_CODE_SEND, byteArrayOf(1, 2, 3))!!
        // The CRC covers the five bytes after the 55 AA header: command, length and the three data
        // bytes.
        val crc = CRC16Util.CRC16_MODBUS(frame, 2, 5)
        // 55 AA, command 10, length 03, data 01 02 03, then the CRC low byte first.
        assertEquals("55AA100301020" + "3" + HexUtil.int2HexStringLE(crc), HexUtil.byteArray2HexStr(frame))
        val parsed = Ch57xData(frame)
        assertEquals(Cmd.UART_CMD_CODE_SEND.cmd.toByte(), parsed.cmdByte)
        assertArrayEquals(byteArrayOf(1, 2, 3), parsed.dataArray)
        assertTrue(parsed.isCrc16Valid)
        // Changes a data byte, so the stored CRC no longer matches.
        frame[5]++
        assertFalse(Ch57xData(frame).isCrc16Valid)
        // A command with null data gets length 00.
        assertEquals("55AA0200", HexUtil.byteArray2HexStr(CmdBuilder.buildCmd(Cmd.UART_CMD_CODE_GET_VER, null)!!.copyOf(4)))
    }

    @Test
    fun gatewayFramesCountTheirWholeLengthAndSumTheirBody() {
        val frame = Protocol.build("A1B2C3D4E5F6", 0x2001, "{}".toByteArray())
        // Header F0F1, length 0010 (16 = 2 + 2 + 6 MAC + 2 command + 2 checksum + 2 body), command
        // 2001, checksum 00F8 = 0x7B + 0x7D, then the body.
        assertEquals("F0F10010A1B2C3D4E5F6200100F87B7D", HexUtil.byteArray2HexStr(frame))
        val parsed = Protocol(frame)
        assertEquals(0x2001, HexUtil.byteArray2Int(parsed.cmdByte))
        assertArrayEquals("{}".toByteArray(), parsed.bodyByte)
        // 0xFF + 0x01 = 0x100, written in two bytes, high byte first.
        assertArrayEquals(byteArrayOf(0x01, 0x00), Protocol.calculateChecksum(byteArrayOf(0xFF.toByte(), 0x01)))
    }

    @Test
    fun passwordCrcIsModbusHighByteFirstAndEmptyIsZero() {
        // The same check value as the frame CRC, but high byte first.
        assertArrayEquals(byteArrayOf(0x4B, 0x37), PasswordUtil.PasswordCRC("123456789"))
        assertArrayEquals(byteArrayOf(0, 0), PasswordUtil.PasswordCRC(""))
    }

    @Test
    fun aReceivedPacketTooShortForItsFieldsGivesADeviceOfUnknownType() {
        // A 3-byte and a 10-byte packet both parse without throwing.
        for (size in listOf(3, 10)) {
            assertEquals(DeviceType.UNKNOWN, PakDevice(NetworkReceiveData(ByteArray(size))).type)
        }
    }

    @Test
    fun operatesWithoutOpidStartTheirParameterAtTheSecondByte() {
        // A first byte of 0x0A has no opid, so the parameter begins at byte 1; a first byte of
        // 0x4F has one, so the opid is byte 1 and the parameter begins at byte 2.
        val beacon = Operate(byteArrayOf(0x0A, 0x01, 0x02))
        assertNull(beacon.opid)
        assertArrayEquals(byteArrayOf(0x01, 0x02), beacon.param)
        val lamp = Operate(byteArrayOf(0x4F, 0x13, 0x64))
        assertEquals(0x13, lamp.opid)
        assertArrayEquals(byteArrayOf(0x64), lamp.param)
    }
}
