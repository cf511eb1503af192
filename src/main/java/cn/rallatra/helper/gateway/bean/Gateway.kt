/*
 * Holds one gateway's address, ports, identity and connection flag, and prints itself as JSON.
 * Equality and hash use only the address, so instances for the same host match whatever their
 * ports or mac. An instance whose address is null equals nothing, not even itself.
 */
package cn.rallatra.helper.gateway.bean

import cn.rallatra.helper.util.GsonUtil

import java.net.InetAddress

class Gateway {
    var address: InetAddress? = null
    var port: Int = 0
    var mac: String? = null
    var deviceId: String? = null
    var dataPort = 3000
    var isConnected = false

    constructor(address: InetAddress, port: Int) {
        this.address = address
        this.port = port
    }

    constructor(address: InetAddress, port: Int, mac: String?, deviceId: String) : this(address, port) {

        this.mac = mac
        this.deviceId = deviceId
    }

    override fun toString(): String {
        return GsonUtil.toJson(this)
    }

    override fun hashCode(): Int {
        return address?.hashCode() ?: 0
    }

    override fun equals(other: Any?): Boolean {
        return if (other is Gateway && other.address != null) {
            other.address!!.equals(address)
        } else
            false
    }
}
