package cn.rallatra.helper.common.listener

import cn.rallatra.helper.usb.pak.bean.ch57x.data.NetworkReceiveData

/**
 * Implementations get command replies and network data through separate callbacks. errorCode may
 * be null, so it should be checked before use.
 */
abstract class DataListener {

    /**
     * 命令应答 错误码
     * @param errorCode Int? 错误码
     */
    abstract fun onCmdResp(errorCode: Int?)

    /**
     * 网络数据接收
     * @param receiveData NetworkReceiveData 接收到数据
     */
    abstract fun onNetworkDataReceive(receiveData: NetworkReceiveData)

}
