/*
 * Keeps a process-wide map of frame numbers keyed by network id plus device address, and decodes
 * received CH57x frames. parseNetworkData wraps the bytes in Ch57xData and branches on the command
 * byte. It then either fills one field of the given device and notifies the listener, or returns
 * the decoded receive payload.
 */
package cn.rallatra.helper.common

import cn.rallatra.helper.common.enums.Cmd
import cn.rallatra.helper.usb.pak.bean.ch57x.CH57xDevice
import cn.rallatra.helper.usb.pak.bean.ch57x.Ch57xData
import cn.rallatra.helper.usb.pak.bean.ch57x.data.HeartData
import cn.rallatra.helper.usb.pak.bean.ch57x.data.NetworkReceiveData
import cn.rallatra.helper.usb.pak.bean.ch57x.data.UidData
import cn.rallatra.helper.usb.pak.listener.NetworkReceiveDataListener
import cn.rallatra.helper.util.HexUtil

abstract class Helper {

    companion object {

        /**
         * Shared by every caller of the companion; keys come from getUniKey.
         */
        private val frameNoMap = HashMap<String, Int>()

        /**
         * The first call for a key stores and returns 1; later calls return the stored value,
         * which nothing here changes.
         */
        fun getFrameNo(networkId: ByteArray?, deviceAddress: ByteArray?): Int {
            val uniKey = getUniKey(networkId, deviceAddress)
            return if (frameNoMap.containsKey(uniKey)) {
                frameNoMap[uniKey]!!
            } else {
                frameNoMap[uniKey] = 1
                1
            }
        }

        /**
         * Concatenates the two converted strings with no separator, so the key depends on both ids
         * in this order.
         */
        fun getUniKey(networkId: ByteArray?, deviceAddress: ByteArray?): String {
            return HexUtil.byteArray2HexStr(networkId) + HexUtil.byteArray2HexStr(deviceAddress)
        }

        fun parseNetworkData(
            ch57xDevice: CH57xDevice?,
            dataReceived: ByteArray?,
            listener: NetworkReceiveDataListener?
        ): NetworkReceiveData? {
            // A null dataReceived throws here through !!.
            val data = Ch57xData(dataReceived!!)
            val cmdByte = data.cmdByte
            // The version, UID, heartbeat and network-setting branches need a non-null ch57xDevice
            // or !! throws, and they fall through to return null.
            if (cmdByte != null && (cmdByte == Cmd.UART_CMD_CODE_GET_VER_REP.cmd.toByte())) {
                val version = data.getData(Version::class.java)
                ch57xDevice!!.version = version.getVersion()
                listener?.onCH57xDeviceUpdate(ch57xDevice)
            } else if (cmdByte != null && (cmdByte == Cmd.UART_CMD_CODE_GET_UID_REP.cmd.toByte())) {
                val uidData = data.getData(UidData::class.java)
                ch57xDevice!!.uid = uidData.uid
                listener?.onCH57xDeviceUpdate(ch57xDevice)
            } else if (cmdByte != null && (cmdByte == Cmd.UART_CMD_CODE_HEART_REP.cmd.toByte())) {
                val heartData = data.getData(HeartData::class.java)
                ch57xDevice!!.lastHeart = heartData.code
                listener?.onCH57xDeviceUpdate(ch57xDevice)
            } else if (cmdByte != null && (cmdByte == Cmd.UART_CMD_CODE_GET_NWK_REP.cmd.toByte())) {
                ch57xDevice!!.networkSetting = data.getData(NetworkSetting::class.java)
                listener?.onCH57xDeviceUpdate(ch57xDevice)
            } else if (cmdByte != null && (cmdByte == Cmd.UART_CMD_CODE_RECV.cmd.toByte())) {
                // Only a receive frame yields a result; an unmatched or null command byte returns
                // null.
                return data.getData(NetworkReceiveData::class.java)
            }
            return null
        }
    }
}
