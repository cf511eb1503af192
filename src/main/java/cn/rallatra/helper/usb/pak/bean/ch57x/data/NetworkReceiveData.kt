/*
 * Splits a received frame into fixed-offset fields: byte 0 signal strength, bytes 1–6 uuid, 7
 * ctrl, 8 frame number, 9–10 device address, 11–12 publish address, 13–14 network id, and
 * everything after byte 14 is handed to Operate.
 */
package cn.rallatra.helper.usb.pak.bean.ch57x.data

import android.util.Log

import cn.rallatra.helper.common.data.Operate
import cn.rallatra.helper.util.GsonUtil

import java.io.Serializable

/**
 * 接收一个数据包实体
 * @param dataArray 数据包的字节流。
 */
class NetworkReceiveData : Serializable {
    private val TAG: String = NetworkReceiveData::class.java.simpleName

    var allData: ByteArray? = null          //所有数据
    var signalStrength: Byte? = null        //信号强度
    var uuid: ByteArray? = null             //无线模块的附加数据 uuid
    var ctrl: Byte? = null                  //无线模块的数据帧[控制]
    var frameNo: Byte? = null               //无线模块的数据帧[帧序号]
    var deviceAddress: ByteArray? = null    //操作源设备地址(操作源)
    var publishAddress: ByteArray? = null   //网关ID(操作源)
    var networkId: ByteArray? = null        //频道+网段(操作源)
    var operate: Operate? = null            //操作实体

    constructor()
    /**
     * Fields are filled in order, so a short array keeps the fields read so far and leaves the
     * rest null. For example, a 10-byte array sets the first four, then copyOfRange(9, 11) throws
     * and the error is only logged. A null array still builds operate from a null argument.
     */
    constructor(dataArray: ByteArray?) : this() {
        this.allData = dataArray
        try {
            this.signalStrength = dataArray?.get(0)
            this.uuid = dataArray?.copyOfRange(1, 7)
            this.ctrl = dataArray?.get(7)
            this.frameNo = dataArray?.get(8)
            this.deviceAddress = dataArray?.copyOfRange(9, 11)
            this.publishAddress = dataArray?.copyOfRange(11, 13)
            this.networkId = dataArray?.copyOfRange(13, 15)
            this.operate = Operate(dataArray?.copyOfRange(15, dataArray.size))
        } catch (e: Exception) {
            Log.w(TAG, e)
        }
    }

    override fun toString(): String {
        return GsonUtil.toJson(this)
    }
}
