package cn.rallatra.helper.uni

import cn.rallatra.helper.common.enums.Cmd
import cn.rallatra.helper.usb.pak.CmdBuilder

import com.alibaba.fastjson.JSONObject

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
     * Sends a GET_VER frame with type 2 and a 500 ms timeout. The options argument is not read,
     * and buildCmd returns a frame for this command, so the !! holds.
     */
    fun getDongleVersion(options: JSONObject, callback: UniJSCallback) {
        val jsonObject = JSONObject()
        jsonObject["type"] = 2
        val command = CmdBuilder.buildCmdHexStr(Cmd.UART_CMD_CODE_GET_VER, null)
        jsonObject["command"] = command!!
        jsonObject["timeout"] = 500
        sendCommand(jsonObject, callback)
    }

    /**
     * Same shape as getDongleVersion but with GET_UID. The options argument is not read.
     */
    fun getDongleUid(options: JSONObject, callback: UniJSCallback) {
        val jsonObject = JSONObject()
        jsonObject["type"] = 2
        val command = CmdBuilder.buildCmdHexStr(Cmd.UART_CMD_CODE_GET_UID, null)
        jsonObject["command"] = command!!
        jsonObject["timeout"] = 500
        sendCommand(jsonObject, callback)
    }

    /**
     * Same shape as getDongleVersion but with GET_NWK. The options argument is not read.
     */
    fun getDongleNetworkSetting(options: JSONObject, callback: UniJSCallback) {
        val jsonObject = JSONObject()
        jsonObject["type"] = 2
        val command = CmdBuilder.buildCmdHexStr(Cmd.UART_CMD_CODE_GET_NWK, null)
        jsonObject["command"] = command!!
        jsonObject["timeout"] = 500
        sendCommand(jsonObject, callback)
    }


    fun setData(options: JSONObject, callback: UniJSCallback) {

    }

    abstract fun setPassword(options: JSONObject, callback: UniJSCallback?)

    fun getData(options: JSONObject, callback: UniJSCallback) {

    }
}
