/*
 * Parses one received frame laid out as head (2 bytes), command (1), length (1), payload (length
 * bytes) and CRC (2). Fields are filled one by one, so a truncated frame keeps what it reached and
 * leaves the rest null, and parse errors are logged rather than thrown. isCrc16Valid recomputes
 * the CRC16 (Modbus) over command, length and payload and compares it with the stored bytes.
 * getData decodes the payload into the type the caller names, and toByteArray rebuilds the parsed
 * parts for logging.
 */
package cn.rallatra.helper.usb.pak.bean.ch57x

import android.util.Log

import cn.rallatra.helper.common.Consts
import cn.rallatra.helper.common.NetworkSetting
import cn.rallatra.helper.common.Version
import cn.rallatra.helper.usb.pak.bean.ch57x.data.HeartData
import cn.rallatra.helper.usb.pak.bean.ch57x.data.NetworkReceiveData
import cn.rallatra.helper.usb.pak.bean.ch57x.data.UidData
import cn.rallatra.helper.util.CRC16Util
import cn.rallatra.helper.util.HexUtil

import java.io.Serializable

class Ch57xData(data: ByteArray) : Serializable {
    var head: ByteArray? = null
    var cmd: String? = null
    var cmdByte: Byte? = null
    var sizeByte: Byte? = null
    var size: Int = 0
    var dataArray: ByteArray? = null
    var crc16: ByteArray? = null
    var data: Any? = null

    init {
        try {
            // Fewer than 2 input bytes make this throw; the exception is caught below and every
            // field stays null.
            head = data.copyOfRange(0, 2)
            if (Consts.HEAD.equals(HexUtil.byteArray2HexStr(head!!), true)) {
                cmdByte = data[2]
                cmd = HexUtil.byte2Hex(cmdByte!!)
                // A 3-byte frame keeps only the command. For a 10-byte frame whose length byte
                // gives 4, the payload is bytes 4 to 7 and the CRC is bytes 8 and 9; any bytes
                // after that are ignored.
                if (data.size > 3) {
                    sizeByte = data[3]
                    size = HexUtil.byte2Int(sizeByte!!)
                    if (data.size >= 4 + size) {
                        dataArray = data.copyOfRange(4, 4 + size)
                    }
                    if (data.size >= 4 + size + 2) {
                        crc16 = data.copyOfRange(4 + size, 4 + size + 2)
                    }
                }
            } else {
                Log.w(
                    "Ch57xData",
                    "head is not " + Consts.HEAD
                )
            }
        } catch (e: Exception) {
            Log.w(
                "Ch57xData",
                e
            )
        }
    }

    fun toByteArray(): ByteArray {
        return if (cmdByte != null) {
            var data: ByteArray = byteArrayOf()
            data += head!!
            data += cmdByte!!
            if (sizeByte != null) {
                data += sizeByte!!
            }
            if (dataArray != null) {
                data += dataArray!!
            }
            if (crc16 != null) {
                data += crc16!!
            }
            data
        } else {
            byteArrayOf()
        }
    }

    /**
     * A missing part makes the frame invalid. A zero length still gives an empty, non-null
     * payload, so replies without data can pass.
     */
    val isCrc16Valid: Boolean
        get() = if (cmdByte != null && sizeByte != null && dataArray != null && crc16 != null) {
            var data: ByteArray = byteArrayOf(cmdByte!!)
            data += sizeByte!!
            data += dataArray!!
            val targetCrc16 = CRC16Util.CRC16_MODBUS(data, 0, data.size)
            HexUtil.byteArray2HexStr(crc16!!)
                .equals(HexUtil.int2HexStringLE(targetCrc16), true)
        } else {
            false
        }

    fun <T> getData(clazz: Class<T>): T {
        val result: Any?
        if (clazz.isAssignableFrom(HeartData::class.java)) {
            result = HeartData(dataArray)
        } else if (clazz.isAssignableFrom(Version::class.java)) {
            result = Version(dataArray, null)
        } else if (clazz.isAssignableFrom(UidData::class.java)) {
            result = UidData(dataArray)
        } else if (clazz.isAssignableFrom(NetworkSetting::class.java)) {
            result = NetworkSetting(dataArray)
        } else if (clazz.isAssignableFrom(NetworkReceiveData::class.java)) {
            result = NetworkReceiveData(dataArray)
        } else if (clazz.isAssignableFrom(Int::class.javaObjectType)) {
            // Only the first payload byte is read. An empty payload throws here, and a null one
            // fails on !!.
            result = HexUtil.byte2Int(dataArray!![0])
        } else {
            result = null
        }
        return result as T
    }
}
