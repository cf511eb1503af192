/*
 * Holds a command with a type, a timeout, and either a raw command string or a DeviceParam. Each
 * constructor sets one of the two and leaves the other null. toString renders the object as JSON
 * through GsonUtil.
 */
@file:JvmName("CmdParamKt")

package cn.rallatra.helper.common

import cn.rallatra.helper.util.GsonUtil

import java.io.Serializable

const val TYPE_TRANSFER = 1
const val TYPE_DONGLE = 2

class CmdParam : Serializable {
    var type: Int = 0
    var param: DeviceParam? = null
    var timeout: Int = 0
    var command: String? = null


    constructor(
        type: Int,
        command: String,
        timeout: Int
    ) : super() {
        this.type = type
        this.command = command
        this.timeout = timeout
    }
    constructor(
        type: Int,
        param: DeviceParam,
        timeout: Int
    ) : super() {
        this.type = type
        this.param = param
        this.timeout = timeout
    }

    override fun toString(): String {
        return GsonUtil.toJson(this)
    }

    /**
     * As an inner class, a DeviceParam keeps a reference to its outer CmdParam and must be created
     * from an instance, e.g. cmdParam.DeviceParam().
     */
    inner class DeviceParam : Serializable {
        var deviceAddress: String? = null
        var networkId: String? = null
        var opCode: Int? = null
        var opid: Int? = null
        var param: String? = null
        override fun toString(): String {
            return GsonUtil.toJson(this)
        }
    }
}
