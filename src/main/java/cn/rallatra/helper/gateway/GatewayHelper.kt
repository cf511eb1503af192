/*
 * Drives a UDP link to gateways: initUdpService binds a socket on the first free port from a start
 * value and starts a receive thread, after which scanGateway, connect and disconnect send JSON
 * actions and sendCommand sends XOR-masked command frames. Replies arrive on the receive thread,
 * which reports found, connected and disconnected gateways to the listener stored by the matching
 * call and hands raw data to dataHandler. Every send runs on its own new thread. Static members
 * keep the last constructed helper's Activity for runtime permission checks, whose outcome is
 * reported through PermissionsListener.
 */
package cn.rallatra.helper.gateway

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.app.ActivityCompat
import cn.rallatra.helper.common.Helper
import cn.rallatra.helper.common.enums.Cmd
import cn.rallatra.helper.common.enums.OpCode
import cn.rallatra.helper.common.listener.DataListener
import cn.rallatra.helper.gateway.action.ConnectAction
import cn.rallatra.helper.gateway.action.DisconnectAction
import cn.rallatra.helper.gateway.action.ScanAction
import cn.rallatra.helper.gateway.bean.Gateway
import cn.rallatra.helper.usb.pak.CmdBuilder
import cn.rallatra.helper.usb.pak.DataHandler
import cn.rallatra.helper.usb.pak.bean.ch57x.CH57xDevice
import cn.rallatra.helper.usb.pak.bean.ch57x.data.CTRL_MESSAGE
import cn.rallatra.helper.usb.pak.bean.ch57x.data.NetworkSendData
import cn.rallatra.helper.usb.pak.listener.NetworkReceiveDataListener
import cn.rallatra.helper.util.GsonUtil
import cn.rallatra.helper.util.HexUtil
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.BindException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

class GatewayHelper(context: Activity) : Helper() {
    companion object {
        /**
         * Held weakly, so a destroyed Activity is not kept reachable by this static field.
         */
        private var activityReference: WeakReference<Activity>? = null
        /**
         * Assigning null stores a WeakReference to null, so the getter then returns null just as
         * after the Activity is collected; every !! use of mActivity below throws in that case.
         */
        var mActivity: Activity?
            get() = activityReference?.get()
            set(value) {
                activityReference = WeakReference(value)
            }
        val TAG = GatewayHelper::class.java.name

        // XOR key shared with the gateway
        val SECRET = byteArrayOf(0x00, 0x00, 0x00, 0x00)

        /**
         * Masks each byte with the key byte at the same index modulo the key length, so with a
         * 4-byte key byte 5 uses SECRET[1]; the result is a new array of equal size, and applying
         * the function twice restores the input.
         */
        fun xorData(data: ByteArray): ByteArray {
            val finalData = ByteArray(data.size)
            for (index in data.indices) {
                finalData[index] = (data[index].toInt() xor SECRET[index % SECRET.size].toInt()).toByte()
            }
            return finalData
        }

        /**
         * Request code passed to requestPermissions, which Android hands back with the result in
         * the Activity's permission callback.
         */
        const val WIFI_PERMISSION_REQUEST = 1001

        /**
         * Needs mActivity, which is set by constructing a GatewayHelper. When the permission is
         * already held it calls onPermissionOwned at once; otherwise it only starts the system
         * request, and the listener hears nothing until onRequestPermissionsResult is called.
         */
        fun requestPermission(listener: PermissionsListener?) {
            if (ActivityCompat.checkSelfPermission(
                    mActivity!!,
                    Manifest.permission.CHANGE_NETWORK_STATE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    mActivity!!,
                    arrayOf(Manifest.permission.CHANGE_NETWORK_STATE),
                    WIFI_PERMISSION_REQUEST
                )
                return
            }
            listener?.onPermissionOwned()
        }

        /**
         * Sorts each denied permission into one list if a rationale may still be shown and into
         * another if not; grantResults must have at least as many entries as permissions. The two
         * checks below exclude each other, so a non-null listener gets exactly one of
         * onPermissionFail or onPermissionSuccess, and empty arrays count as success.
         */
        fun onRequestPermissionsResult(
            context: Activity?,
            permissions: Array<out String>,
            grantResults: IntArray, listener: PermissionsListener?
        ) {
            Log.d(TAG, "onRequestPermissionsResult:" + permissions.size + ", results:" + grantResults.size)
            val requestList: MutableList<String> = mutableListOf()
            val banList: MutableList<String> = mutableListOf()
            for (index in permissions.indices) {
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(context!!, permissions[index])) {
                        requestList.add(permissions[index])
                    } else {
                        banList.add(permissions[index])
                    }
                }
            }
            Log.d(TAG, "requestList:" + requestList.size + ", banList:" + banList.size)
            for (ban in banList) {
                Log.d(TAG, "ban:$ban")
            }
            Log.d(TAG, "listener:$listener")
            // A permission denied for good (banList) fails the request as well.
            if (requestList.size > 0 || banList.size > 0) {
                listener?.let {
                    Log.e(TAG, "授权失败")
                    it.onPermissionFail()
                }
            }
            if (banList.size == 0 && requestList.size == 0) {
                listener?.let {
                    Log.e(TAG, "授权成功")
                    it.onPermissionSuccess()
                }
            }
        }
    }

    init {
        // Overwrites the shared static Activity, so the companion permission helpers use whichever
        // helper was constructed last.
        mActivity = context
    }

    /**
     * Single socket used for both sending and receiving; it is null until initUdpService binds it,
     * and the send methods silently do nothing while it is null.
     */
    private var udpSocket: DatagramSocket? = null
    /**
     * Port actually bound, which can be higher than the one requested; connect sends it to the
     * gateway.
     */
    public var localPort = 0
    private var udpReadThread: UdpReceiveThread? = null

    public var nsdHelper: NsdHelper? = null
    public var nsdListener: NsdHelper.NsdListener? = null
    public var dataHandler: DataHandler? = null

    /**
     * Must run before scanGateway, which dereferences nsdHelper. The NSD helper and its listener
     * are replaced on every call, even when the early return below keeps the existing socket.
     */
    fun initUdpService(port: Int = 1234) {
        nsdListener = object : NsdHelper.NsdListener {
            override fun onGatewayFound(gateway: Gateway) {
                Log.w(TAG, "NsdHelper onGatewayFound")
                _gatewayListener?.onFound(gateway)
            }
        }
        nsdHelper = NsdHelper(nsdListener!!)
        if (udpSocket != null) {
            if (udpSocket!!.isConnected) {
                Log.w(TAG, "gateway is connected")
                return
            }
        }
        localPort = port
        // Tries ports upward until one binds: with the default 1234 taken and 1235 free, localPort
        // ends as 1235.
        while (true) {
            try {
                udpSocket = DatagramSocket(localPort)
                break
            } catch (e: BindException) {
                Log.e(TAG, "port:$localPort is used, try next port")
                localPort++
            } catch (e: Exception) {
                // Any other failure repeats on every port, so the UDP service stays off.
                Log.e(TAG, "initUdpService failed:${e.message}")
                return
            }
        }
        Log.w(TAG, "initUdpService:$localPort")
        // Sets the stop flag on the previous reader before replacing it; the new reader listens on
        // the newly bound socket.
        if (udpReadThread != null) {
            udpReadThread!!.isStopped = true
        }
        udpReadThread = UdpReceiveThread(udpSocket!!).apply {
            listener = object : UdpReceiveThread.ReceiveListener {
                override fun onGatewayFound(gateway: Gateway) {
                    Log.i(TAG, "onGatewayFound:$gateway")
                    _gatewayListener?.onFound(gateway)
                }

                override fun onConnected(gateway: Gateway) {
                    Log.i(TAG, "onConnected:$gateway")
                    _connectListener?.onConnected(gateway)
                }

                override fun onDisconnected(gateway: Gateway) {
                    Log.i(TAG, "onDisconnected:$gateway")
                    _disconnectListener?.onDisconnected(gateway)
                }

                // Received data goes to dataHandler along with the dataListener set by the latest
                // sendCommand; with no dataHandler it is dropped, and CH57x device updates are
                // ignored.
                override fun onDataReceived(dataReceived: ByteArray) {
                    dataHandler?.run {
                        handle(dataReceived, null, dataListener, object : NetworkReceiveDataListener {
                            override fun onCH57xDeviceUpdate(ch57xDevice: CH57xDevice) {
                            }
                        })
                    }

                }
            }
        }
        udpReadThread!!.start()
    }

    /**
     * Scan target: the limited broadcast address and the port that ScanAction is sent to.
     */
    val BROADCAST_ADDRESS = "255.255.255.255"
    val BROADCAST_PORT = 3001

    private var _gatewayListener: GatewayListener? = null

    interface GatewayListener {
        fun onFound(gateway: Gateway)
        fun onNotFound()
    }

    /**
     * Discovers gateways two ways at once, by NSD discovery and by a broadcast ScanAction JSON.
     * Both paths report to the same stored listener, so one gateway can reach onFound from each
     * path.
     */
    fun scanGateway(listener: GatewayListener) {
        _gatewayListener = listener
        nsdHelper!!.discoverGateway(mActivity!!)
        val action = ScanAction()
        val actionJSON = GsonUtil.toJson(action)
        val data = actionJSON.toByteArray()
        val address = InetAddress.getByName(BROADCAST_ADDRESS)
        sendMessage(data, address, BROADCAST_PORT)
    }

    private var _connectListener: ConnectListener? = null

    interface ConnectListener {
        fun onConnected(gateway: Gateway)
        fun onConnectFail(gateway: Gateway)
    }

    /**
     * Points the reader at this gateway, then sends ConnectAction carrying localPort and the key
     * as hex; the reply reaches onConnected through the reader. This control JSON goes unmasked to
     * gateway.port, while commands go to gateway.dataPort.
     */
    fun connect(gateway: Gateway, listener: ConnectListener) {
        _connectListener = listener
        udpReadThread?.gateway = gateway
        val secretKey = HexUtil.byteArray2HexStr(SECRET, true)
        val action = ConnectAction(localPort, secretKey!!)
        val actionJSON = GsonUtil.toJson(action)
        val data = actionJSON.toByteArray()
        sendMessage(data, gateway.address!!, gateway.port)
    }

    private var _disconnectListener: DisconnectListener? = null

    interface DisconnectListener {
        fun onDisconnected(gateway: Gateway)
        fun onDisconnectFail(gateway: Gateway)
    }


    /**
     * Shared between sendCommand, which sets it, and the receive path, which reads it; each send
     * replaces it, so only the most recent caller's listener hears incoming data.
     */
    private var dataListener: DataListener? = null
    /**
     * Marks the gateway disconnected locally before the asynchronous send, whether or not the
     * gateway answers.
     */
    fun disconnect(gateway: Gateway, listener: DisconnectListener) {
        _disconnectListener = listener
        udpReadThread?.gateway = gateway
        val action = DisconnectAction()
        val actionJSON = GsonUtil.toJson(action)
        val data = actionJSON.toByteArray()
        gateway.isConnected = false
        sendMessage(data, gateway.address!!, gateway.port)
    }

    /**
     * Returns without any callback if deviceAddress or networkId is null. The operation built from
     * opCode, opid and param goes into a CTRL_MESSAGE network packet addressed from the fixed
     * gateway address {1, 1} to deviceAddress on networkId. CmdBuilder then wraps it with the UART
     * send code before the raw overload sends it.
     */
    fun sendCommand(gateway: Gateway, deviceAddress: ByteArray?,networkId: ByteArray?, opCode: Int, opid: Int?, param: ByteArray?, listener: DataListener?) {
        if (deviceAddress == null || networkId == null) {
            Log.e(TAG, "deviceAddress or networkId is null")
            return
        }
        this.dataListener = listener
        // toByte keeps only the low 8 bits, so a value of 300 becomes 44.
        val frameNo = getFrameNo(networkId,deviceAddress).toByte()
        val gatewayAddress = byteArrayOf(1, 1)
        val operate = OpCode.OperateBuilder(opCode, opid, param).buildOperate()
        val sendData = NetworkSendData(CTRL_MESSAGE.toByte(), frameNo, gatewayAddress, deviceAddress, networkId, operate)
        val fullCmd = CmdBuilder.buildCmd(Cmd.UART_CMD_CODE_SEND, sendData.allData!!)
        sendCommand(gateway, fullCmd!!, listener)
    }

    /**
     * Each call starts a thread that masks the bytes with xorData and sends them to
     * gateway.dataPort; the lock on this helper lets only one such thread mask and send at a time.
     * The listener is stored before the thread runs, and a failed send is only logged.
     */
    fun sendCommand(gateway: Gateway, byteArray: ByteArray, listener: DataListener?) {
        this.dataListener = listener
        Thread(object : Runnable {
            override fun run() {
                synchronized(this@GatewayHelper) {
                    val finalByteArray = xorData(byteArray)
                    val packet = DatagramPacket(finalByteArray, finalByteArray.size, gateway.address, gateway.dataPort)
                    try {
                        udpSocket?.send(packet)
                    } catch (e: IOException) {
                        Log.e(TAG, "sendCommand failed:${e.message}")
                    }
                }
            }
        }).start()
    }

    /**
     * Sends control JSON unmasked on a new thread without the lock used by sendCommand; an
     * IOException is logged and not reported to any listener.
     */
    fun sendMessage(byteArray: ByteArray, address: InetAddress, port: Int) {
        Thread(object : Runnable {
            override fun run() {
                Log.i(TAG, "sendMessage:" + byteArray.size + " bytes")
                val packet = DatagramPacket(byteArray, byteArray.size, address, port)
                try {
                    udpSocket?.send(packet)
                } catch (e: IOException) {
                    Log.e(TAG, "sendMessage failed:${e.message}")
                }
            }
        }).start()
    }

    /**
     * onPermissionOwned means the permission was held before asking; the other two report the
     * outcome of a system request.
     */
    interface PermissionsListener {
        fun onPermissionOwned()
        fun onPermissionSuccess()
        fun onPermissionFail()
    }

}
