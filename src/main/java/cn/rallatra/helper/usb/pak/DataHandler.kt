/*
 * Turns one raw frame read from the dongle into state changes and callbacks. Ch57xData parses the
 * bytes, frames that fail the CRC check are dropped, and the command byte picks the branch.
 * Version, UID, heartbeat and network-setting replies store their decoded value on the given
 * device and report it through networkReceiveDataListener. RECV payloads go to dataListener as
 * network data, while SEND and SET_NWK replies pass a status Int to dataListener.onCmdResp. Any
 * other command byte is ignored.
 */
package cn.rallatra.helper.usb.pak

import android.util.Log

import cn.rallatra.helper.common.NetworkSetting
import cn.rallatra.helper.common.Version
import cn.rallatra.helper.common.enums.Cmd
import cn.rallatra.helper.common.listener.DataListener
import cn.rallatra.helper.uni.PakModule
import cn.rallatra.helper.usb.pak.bean.ch57x.CH57xDevice
import cn.rallatra.helper.usb.pak.bean.ch57x.Ch57xData
import cn.rallatra.helper.usb.pak.bean.ch57x.data.HeartData
import cn.rallatra.helper.usb.pak.bean.ch57x.data.NetworkReceiveData
import cn.rallatra.helper.usb.pak.bean.ch57x.data.UidData
import cn.rallatra.helper.usb.pak.listener.NetworkReceiveDataListener
import cn.rallatra.helper.util.HexUtil

class DataHandler(pakModule: PakModule) {
    private val TAG = DataHandler::class.java.simpleName

    fun handle(
        dataReceived: ByteArray,
        device: CH57xDevice?,
        dataListener: DataListener?,
        networkReceiveDataListener: NetworkReceiveDataListener
    ) {
        // Parsing never throws: a short or wrongly headed frame leaves fields null, and the CRC
        // check below then rejects it.
        val data = Ch57xData(dataReceived)
        // The log shows the frame rebuilt from its parsed parts, so an unrecognized frame prints
        // empty and trailing extra bytes are not shown.
        Log.i(TAG, "receiveData=>" + HexUtil.byteArray2HexStr(data.toByteArray(), true))
        // A frame whose CRC does not hold was corrupted on the way and is dropped.
        if (!data.isCrc16Valid) return
        val cmdByte = data.cmdByte
        // Reply branches that update device state are skipped when no device is known.
        if (cmdByte?.equals(Cmd.UART_CMD_CODE_GET_VER_REP.cmd.toByte()) == true) {
            if (device != null) {
                val value = data.getData(Version::class.java)
                device.version = value.getVersion()
                networkReceiveDataListener.onCH57xDeviceUpdate(device)
            }
        } else if (cmdByte?.equals(Cmd.UART_CMD_CODE_GET_UID_REP.cmd.toByte()) == true) {
            if (device != null) {
                val value = data.getData(UidData::class.java)
                device.uid = value.uid
                networkReceiveDataListener.onCH57xDeviceUpdate(device)
            }
        } else if (cmdByte?.equals(Cmd.UART_CMD_CODE_HEART_REP.cmd.toByte()) == true) {
            if (device != null) {
                val value = data.getData(HeartData::class.java)
                device.lastHeart = value.code
                networkReceiveDataListener.onCH57xDeviceUpdate(device)
            }
        } else if (cmdByte?.equals(Cmd.UART_CMD_CODE_GET_NWK_REP.cmd.toByte()) == true) {
            if (device != null) {
                val value = data.getData(NetworkSetting::class.java)
                device.networkSetting = value
                networkReceiveDataListener.onCH57xDeviceUpdate(device)
            }
        } else if (cmdByte?.equals(Cmd.UART_CMD_CODE_RECV.cmd.toByte()) == true) {
            // RECV needs no device because it changes no device state; its payload is lost when
            // dataListener is null.
            val value = data.getData(NetworkReceiveData::class.java)
            dataListener?.onNetworkDataReceive(value)
        } else if (cmdByte?.equals(Cmd.UART_CMD_CODE_SEND_REP.cmd.toByte()) == true
            || cmdByte?.equals(Cmd.UART_CMD_CODE_SET_NWK_REP.cmd.toByte()) == true) {
            // The SEND and SET_NWK replies' payload byte is read as an Int status. An empty
            // payload makes getData throw here.
            val value = data.getData(Int::class.javaObjectType)
            // Both reply types share one callback, so from this call alone a listener cannot tell
            // which command the status answers.
            dataListener?.onCmdResp(value)
        }
    }
}
