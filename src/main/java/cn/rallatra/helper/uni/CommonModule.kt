package cn.rallatra.helper.uni

import cn.rallatra.helper.common.Helper
import cn.rallatra.helper.common.TYPE_DONGLE
import cn.rallatra.helper.common.TYPE_TRANSFER
import cn.rallatra.helper.common.enums.Cmd
import cn.rallatra.helper.common.enums.OpCode
import cn.rallatra.helper.usb.pak.CmdBuilder
import cn.rallatra.helper.usb.pak.bean.ch57x.data.CTRL_MESSAGE
import cn.rallatra.helper.usb.pak.bean.ch57x.data.NetworkSendData
import cn.rallatra.helper.util.HexUtil

import com.alibaba.fastjson.JSONObject

import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule

/**
 * Base for the uni-app bridge modules. The dongle queries here build a frame and delegate to the
 * subclass's sendCommand, so transport details stay in subclasses.
 */
abstract class CommonModule : UniModule() {
    abstract fun startSearch(options: JSONObject, callback: UniJSCallback?)

    abstract fun stopSearch(options: JSONObject, callback: UniJSCallback?)

    abstract fun sendCommand(options: JSONObject, callback: UniJSCallback?)

    /**
     * Sends a GET_VER frame with type TYPE_DONGLE and a 500 ms timeout. The options argument is not read,
     * and buildCmd returns a frame for this command, so the !! holds.
     */
    @UniJSMethod(uiThread = false)
    fun getDongleVersion(options: JSONObject, callback: UniJSCallback) {
        val jsonObject = JSONObject()
        jsonObject["type"] = TYPE_DONGLE
        val command = CmdBuilder.buildCmdHexStr(Cmd.UART_CMD_CODE_GET_VER, null)
        jsonObject["command"] = command!!
        jsonObject["timeout"] = 500
        sendCommand(jsonObject, callback)
    }

    /**
     * Same shape as getDongleVersion but with GET_UID. The options argument is not read.
     */
    @UniJSMethod(uiThread = false)
    fun getDongleUid(options: JSONObject, callback: UniJSCallback) {
        val jsonObject = JSONObject()
        jsonObject["type"] = TYPE_DONGLE
        val command = CmdBuilder.buildCmdHexStr(Cmd.UART_CMD_CODE_GET_UID, null)
        jsonObject["command"] = command!!
        jsonObject["timeout"] = 500
        sendCommand(jsonObject, callback)
    }

    /**
     * Same shape as getDongleVersion but with GET_NWK. The options argument is not read.
     */
    @UniJSMethod(uiThread = false)
    fun getDongleNetworkSetting(options: JSONObject, callback: UniJSCallback) {
        val jsonObject = JSONObject()
        jsonObject["type"] = TYPE_DONGLE
        val command = CmdBuilder.buildCmdHexStr(Cmd.UART_CMD_CODE_GET_NWK, null)
        jsonObject["command"] = command!!
        jsonObject["timeout"] = 500
        sendCommand(jsonObject, callback)
    }

    /**
     * Sends the hex "param" to the device named by "deviceAddress" and "networkId" (hex) with
     * "opCode" and "opid"; the reply arrives as DATA.
     */
    @UniJSMethod(uiThread = false)
    fun setData(options: JSONObject, callback: UniJSCallback) {
        sendCommand(buildTransfer(options, options.getString("param")), callback)
    }

    abstract fun setPassword(options: JSONObject, callback: UniJSCallback?)

    /**
     * Same as setData without a parameter: asks the device for the value under "opCode" and
     * "opid".
     */
    @UniJSMethod(uiThread = false)
    fun getData(options: JSONObject, callback: UniJSCallback) {
        sendCommand(buildTransfer(options, null), callback)
    }

    /**
     * A TYPE_TRANSFER command: NetworkSendData built as UsbHelper.sendCommand builds it.
     */
    private fun buildTransfer(options: JSONObject, param: String?): JSONObject {
        val deviceAddress = HexUtil.str2HexArray(options.getString("deviceAddress"))
        val networkId = HexUtil.str2HexArray(options.getString("networkId"))
        val operate = OpCode.OperateBuilder(options.getIntValue("opCode"), options.getInteger("opid"),
            param?.let { HexUtil.str2HexArray(it) }).buildOperate()
        val networkSendData = NetworkSendData(CTRL_MESSAGE.toByte(), Helper.getFrameNo(networkId, deviceAddress).toByte(),
            byteArrayOf(0x01, 0x01), deviceAddress, networkId, operate)
        val jsonObject = JSONObject()
        jsonObject["type"] = TYPE_TRANSFER
        jsonObject["command"] = HexUtil.byteArray2HexStr(networkSendData.allData)!!
        jsonObject["timeout"] = 500
        return jsonObject
    }
}
