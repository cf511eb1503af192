/*
 * Turns a parsed NetworkReceiveData into a device record. It copies the source fields and formats
 * the six uuid bytes as an upper-case, hyphen-separated mac string. It also converts the network
 * id, device address and publish address into integers. The device type comes from the operate
 * payload: a beacon opcode supplies both type and version from the decoded Beacon, a wireless
 * panel opcode sets WIRELESS_PANEL, and anything else leaves UNKNOWN. Equality and hash use only
 * the mac, so records with the same uuid count as one in sets and maps.
 */
@file:JvmName("PakDeviceKt")

package cn.rallatra.helper.usb.pak.bean.pak

import android.util.Log

import cn.rallatra.helper.common.Version
import cn.rallatra.helper.common.data.Beacon
import cn.rallatra.helper.common.enums.DeviceType
import cn.rallatra.helper.common.enums.OpCode
import cn.rallatra.helper.usb.pak.bean.ch57x.data.NetworkReceiveData
import cn.rallatra.helper.util.GsonUtil
import cn.rallatra.helper.util.HexUtil

import java.io.Serializable
import java.util.Locale

internal val TAG = PakDevice::class.java.simpleName

class PakDevice(data: NetworkReceiveData) : Serializable {
    var type: DeviceType = DeviceType.UNKNOWN
    var uuid: ByteArray? = null

    /**
     * 无线模块的附加数据
     */
    var mac: String? = null
    /**
     * 信号强度
     */
    var rssi: Byte? = null

    /* 来源信息 */
    var deviceAddress: ByteArray? = null    //操作源设备地址
    var publishAddress: ByteArray? = null   //网关ID
    var networkId: ByteArray? = null        //频道+网段

    var area: Int = 0           // 网段
    var no: Int = 0             // 编号
    var group: Int = 0          // 网关编号
    var version: Version? = null // 版本

    init {
        val uuids = data.uuid
        val builder = StringBuilder()
        // A bad size is logged and leaves the mac empty.
        if (uuids == null || uuids.size != 6){
            Log.e(TAG, "mac地址尾数错误，应该为6字节")
        } else for (count in 0..5) {
            // Each byte's hex text is upper-cased, and a hyphen follows every byte except the
            // sixth.
            builder.append(HexUtil.byte2Hex(uuids[count]).uppercase(Locale.getDefault()))
            if (count < 5) builder.append("-")
        }

        this.uuid = data.uuid                         //uuid
        // This is an empty string, not null, when the size check failed, so all such devices share
        // one mac and compare equal.
        this.mac = builder.toString()
        this.rssi = data.signalStrength               //信号强度
        this.deviceAddress = data.deviceAddress       //设备地址
        this.publishAddress = data.publishAddress     //广播地址
        this.networkId = data.networkId                //网段

        this.area = HexUtil.byteArray2Int(data.networkId)
        this.no = HexUtil.byteArray2Int(data.deviceAddress)
        // Only the low 14 bits of the converted value are kept; for example, 0xC005 becomes group
        // 5.
        this.group = HexUtil.byteArray2Int(data.publishAddress) and 0x3FFF

        // Null if parsing failed before operate was set; the type then stays UNKNOWN.
        val operate = data.operate
        if (operate?.opCode == OpCode.OPC_BEACON.code){
            val beacon = operate.getData(Beacon::class.java) as Beacon
            // Throws if the decoded beacon carries no device type.
            this.type = beacon.deviceType!!
            this.version = beacon.version
        }
        if (operate?.opCode == OpCode.OPC_WIRELESS_PANEL_OPERATE.code){
            this.type = DeviceType.WIRELESS_PANEL
        }
    }

    override fun toString(): String {
        return GsonUtil.toJson(this)
    }

    override fun equals(other: Any?): Boolean {
        return if (other is PakDevice){
            // The comparison is case-sensitive, and two null macs count as equal.
            this.mac.equals(other.mac, false)
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return this.mac?.hashCode() ?: 0
    }


}
