/*
 * Builds and parses outgoing frames for the wireless module. The field constructor assembles
 * allData from seven zero bytes for the target id, then ctrl, frame number, gateway address,
 * device address and network id, followed by the raw operate bytes when they are given. The
 * ByteArray constructor reads the fields back from the same offsets, starting at index 7, but
 * leaves allData null. The no-argument constructor leaves every field null.
 */
@file:JvmName("NetworkSendDataKt")

package cn.rallatra.helper.usb.pak.bean.ch57x.data

import cn.rallatra.helper.common.data.Operate
import cn.rallatra.helper.util.GsonUtil

import java.io.Serializable

const val SENSOR_MESSAGE = 0x7F   //传感器数据
const val CTRL_MESSAGE   = 0x80

/**
 * 发送一个数据包实体
 * @param ctrl 控制
 * @param frameNo  帧序号
 * @param gatewayAddress 网关ID
 * @param deviceAddress 设备ID
 * @param networkId  频道 + 网段
 * @param operate  操作数据
 */
class NetworkSendData : Serializable {
    var ctrl : Byte? = null
    var frameNo : Byte? = null
    var gatewayAddress : ByteArray? = null
    var deviceAddress : ByteArray? = null
    var networkId : ByteArray? = null
    var operate : Operate? = null
    var allData: ByteArray? = null
    constructor()
    constructor(
        ctrl : Byte,
        frameNo : Byte,
        gatewayAddress: ByteArray,
        deviceAddress: ByteArray,
        networkId: ByteArray,
        operate: ByteArray?
    ) : this() {
        this.ctrl = ctrl
        this.frameNo = frameNo
        this.gatewayAddress = gatewayAddress
        this.deviceAddress = deviceAddress
        this.networkId = networkId
        this.operate = Operate(operate)
        // Array lengths are not checked here. Only when the gateway address, device address and
        // network id are 2 bytes each does the header come to 7+1+1+2+2+2 = 15 bytes, which is
        // where the parsing constructor starts reading operate.
        this.allData = (
                byteArrayOf(  0x00,               //目标无限模块唯一ID
                              0x00,
                              0x00,
                              0x00,
                              0x00,
                              0x00,
                              0x00)
                .plus(ctrl)                       //控制
                .plus(frameNo)                    //帧号
                .plus(gatewayAddress)             //网关id
                .plus(deviceAddress)              //设备地址
                .plus(networkId)                  //网段
                )
        // A null operate appends nothing, although this.operate still wraps null.
        operate?.let {
            allData = (allData!!.plus(operate))
        }
    }
    /**
     * Expects at least 15 bytes. Shorter input throws, because nothing here catches the error.
     */
    constructor(data: ByteArray) : this(){
        this.ctrl = data[7]
        this.frameNo = data[8]
        this.gatewayAddress = data.copyOfRange(9, 11)
        this.deviceAddress = data.copyOfRange(11, 13)
        this.networkId = data.copyOfRange(13, 15)
        this.operate = Operate(data.copyOfRange(15, data.size))
    }

    override fun toString(): String {
        return GsonUtil.toJson(this)
    }

}
