/*
 * Finds, opens and talks to CH57x USB devices on Android. Broadcasts report devices being
 * attached, detached and given permission. connect picks a pair of 32-byte bulk endpoints, and
 * writeData sends commands to the OUT endpoint in packet-sized pieces. Companion state is shared
 * by every instance: the reply listener, the device list, and the read and heartbeat thread maps
 * keyed by device name. writeData and queryDeviceInfo do nothing until connect has set the
 * connection and isConnect, and disconnect clears these again and flags both threads to stop.
 */
package cn.rallatra.helper.usb.pak

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log

import cn.rallatra.helper.common.Helper
import cn.rallatra.helper.common.enums.Cmd
import cn.rallatra.helper.common.enums.OpCode
import cn.rallatra.helper.common.listener.DataListener
import cn.rallatra.helper.usb.pak.bean.ch57x.CH57xDevice
import cn.rallatra.helper.usb.pak.bean.ch57x.data.CTRL_MESSAGE
import cn.rallatra.helper.usb.pak.bean.ch57x.data.NetworkSendData
import cn.rallatra.helper.usb.pak.listener.CH57xDeviceListener
import cn.rallatra.helper.usb.pak.listener.NetworkReceiveDataListener
import cn.rallatra.helper.usb.pak.thread.HeartBeatThread
import cn.rallatra.helper.usb.pak.thread.ReadDataThread
import cn.rallatra.helper.util.HexUtil

class UsbHelper(context:Context) : Helper() {
    private var context: Context? = context
    private var usbManager: UsbManager? = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val logTag = UsbHelper::class.java.simpleName
    private var ch57xDeviceListener: CH57xDeviceListener? = null
    private var connectedUsbDevice: UsbDevice? = null
    /**
     * Set while connect runs so that a second call returns at once. Every return path of connect
     * clears it, and so does a device-attached broadcast.
     */
    var isConnecting:Boolean = false
    /**
     * Gets every chunk read by a ReadDataThread started here. While it is null, received data goes
     * nowhere.
     */
    var dataHandler: DataHandler? = null

    fun setCh57xDeviceListener(ch57xDeviceListener: CH57xDeviceListener?){
        this.ch57xDeviceListener = ch57xDeviceListener
    }

    fun getCh57xDeviceListener(): CH57xDeviceListener?{
        return this.ch57xDeviceListener
    }

    fun setConnectedUsbDevice(connectedUsbDevice: UsbDevice?){
        this.connectedUsbDevice = connectedUsbDevice
    }

    fun getConnectedUsbDevice(): UsbDevice? {
        return this.connectedUsbDevice
    }

    /**
     * Handles only device attach and detach. Accessory and USB_STATE actions fall into the empty
     * branch. Each call registers one more receiver, so calling it twice doubles every callback.
     */
    fun registerUsbBroadcast(ch57xDeviceListener: CH57xDeviceListener) {
        this.ch57xDeviceListener = ch57xDeviceListener
        val intentFilter = IntentFilter()
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        intentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
        intentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
        intentFilter.addAction(ACTION_USB_STATE)
        context?.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Log.d(logTag, "onReceive:$intent")
                when (intent?.action) {
                    UsbManager.ACTION_USB_DEVICE_ATTACHED->{

                        isConnecting = false
                        // Extras are read without the typed getParcelable overload. The !! below
                        // throws if a broadcast arrives without a device.
                        val device: UsbDevice? = intent?.extras?.getParcelable(UsbManager.EXTRA_DEVICE)
                        Log.d(logTag, "device attached:${device!!.deviceName}:${device.productId}")

                        // Only the product id is compared, and the vendor id is not. The listener
                        // gets a new CH57xDevice wrapper, not an entry from deviceList.
                        if (device.productId == CH57xProductId) {
                            val ch57xDevice = CH57xDevice(device)
                            ch57xDeviceListener?.onDeviceAttached(ch57xDevice)
                        }
                    }
                    UsbManager.ACTION_USB_DEVICE_DETACHED->{
                        val device: UsbDevice? = intent?.extras?.getParcelable(UsbManager.EXTRA_DEVICE)
                        Log.d(logTag, "device detached:${device!!.deviceName}:${device.productId}")

                        if (device.productId == CH57xProductId) {
                            val ch57xDevice = CH57xDevice(device)
                            ch57xDeviceListener?.onDeviceDetached(ch57xDevice)
                        }
                    }
                    else->{}
                }
            }
        }, intentFilter)
    }

    /**
     * Returns the shared static list itself, not a copy, so callers see later changes. Example:
     * the list holds A and B, and now B and C are attached. retainAll drops A, and the loop
     * appends C, giving [B, C].
     */
    fun deviceList(): List<CH57xDevice> {
        val usbDeviceList = usbManager?.deviceList

        // _deviceList is static: devices no longer attached leave it, and duplicates are held off
        // by CH57xDevice equality.
        _deviceList.retainAll { usbDeviceList!!.containsValue(it.device) }
        usbDeviceList!!.keys.forEach {

            if (usbDeviceList[it]!!.productId == CH57xProductId) {
                val ch57xDevice = CH57xDevice(usbDeviceList[it]!!)
                if (!_deviceList.contains(ch57xDevice)) {
                    _deviceList.add(ch57xDevice)
                }
            }
        }

        Log.i(logTag, "usbDeviceList->${_deviceList}")
        return _deviceList
    }

    /**
     * Sets the shared dataListener before writing, so the reply is passed to this listener. If
     * deviceAddress or networkId is null, nothing is sent and the listener is left as it was.
     * timeout applies to each bulk packet, not to the whole write.
     */
    fun sendCommand(ch57xDevice: CH57xDevice?,
                    deviceAddress: ByteArray?,
                    networkId: ByteArray?,
                    opCode:Int,
                    opid: Int?,
                    param: ByteArray?,
                    listener: DataListener?,
                    timeout:Int = 500
                    ){
        if (deviceAddress != null && networkId != null){
            dataListener = listener
            val frameNo = getFrameNo(networkId, deviceAddress)
            // A fixed gateway address of two bytes, sent with every framed command.
            val gatewayAddress = byteArrayOf(0x01, 0x01)
            // OperateBuilder turns opCode, opid and param into the operate bytes carried in the
            // network frame.
            val operate = OpCode.OperateBuilder(opCode, opid, param).buildOperate()
            // The leading byte is CTRL_MESSAGE and frameNo is cut down to one byte.
            val networkSendData = NetworkSendData(CTRL_MESSAGE.toByte(), frameNo.toByte(), gatewayAddress, deviceAddress, networkId, operate)
            // CmdBuilder wraps the network frame in a UART send command. The byte count returned
            // by writeData is not passed back to the caller.
            writeData(ch57xDevice,
                CmdBuilder.buildCmd(Cmd.UART_CMD_CODE_SEND,networkSendData.allData!!)!!,
                timeout)
        }else{
            Log.e(TAG, "deviceAddress or networkId is null")
        }
    }

    /**
     * Sends byteArray exactly as given, with no CmdBuilder framing, using writeData's default
     * timeout of 1000 ms per packet.
     */
    fun sendCommand(ch57xDevice: CH57xDevice?, byteArray: ByteArray, listener: DataListener?){
        dataListener = listener // 重要！！！
        Log.v(logTag, "usb sendCommand:${HexUtil.byteArray2HexStr(byteArray, true)}")
        writeData(ch57xDevice,byteArray)
    }

    /**
     * Keeps one read thread per device name. An earlier thread is only flagged with isStopped and
     * not joined, so both may run for a short time. The callback reads the companion dataListener
     * when each chunk arrives, so data goes to whichever listener the latest sendCommand set, for
     * any device.
     */
    fun startReadData(ch57xDevice: CH57xDevice,
                      networkReceiveDataListener: NetworkReceiveDataListener
                      ) {
        val deviceName = ch57xDevice.device?.deviceName!!
        var readDataThread = readDataThreadMap[deviceName]
        readDataThread?.let {
            it.isStopped = true
        }

        readDataThread = ReadDataThread(ch57xDevice,networkReceiveDataListener)
        readDataThread.listener = object: ReadDataThread.ReceiveListener{
            override fun onDataReceived(dataReceived: ByteArray) {
                dataHandler?.handle(dataReceived,ch57xDevice, dataListener, networkReceiveDataListener)
            }
        }
        readDataThread.start()
        readDataThreadMap[deviceName] = readDataThread
    }

    /**
     * Only sets the stop flag, and the thread stays in readDataThreadMap until startReadData
     * replaces it.
     */
    fun stopReadData(ch57xDevice: CH57xDevice){
        val deviceName = ch57xDevice.device?.deviceName!!
        var readDataThread = readDataThreadMap[deviceName]
        readDataThread?.let {
            it.isStopped = true
        }
    }

    /**
     * Without permission it requests it and returns. The caller must call connect again after
     * onDevicePermission reports a grant. It returns at once while another connect runs or when
     * this device is already the recorded connected one.
     */
    fun connect(ch57xDevice: CH57xDevice) {
        var usbDevice = ch57xDevice.device!!

        if (isConnecting || hasConnected(usbDevice)){
            return
        }

        isConnecting = true

        if (!hasPermission(usbDevice)) {
            requestPermission(usbDevice)
            isConnecting = false
            return
        }

        Log.i(logTag, "connect:$ch57xDevice")
        // Stays false on every failure path below. It becomes true only after the interface is
        // claimed.
        ch57xDevice.isConnect = false

        // 获取设备的 interface 数量
        var interfaceCount = usbDevice.interfaceCount
        if (interfaceCount <= 0) {
            Log.i(logTag, "device interfaceCount is null or <=0.")
            isConnecting = false
            return
        }

        var usbDeviceConnection = usbManager?.openDevice(usbDevice)
        if (usbDeviceConnection == null){
            Log.i(logTag, "device could not be opened.")
            isConnecting = false
            return
        }

        var usbInterface: UsbInterface? = null
        var readEndpoint: UsbEndpoint? = null
        var writeEndpoint: UsbEndpoint? = null
        var readMaxPackage = 0
        var writeMaxPackage = 0

        // usbInterface is set back to null after any interface that did not give both endpoints,
        // so non-null after the loop means the break fired. readEndpoint and writeEndpoint are not
        // reset between interfaces. Example: IN in interface 0 and OUT in interface 1 combine,
        // with interface 1 stored.
        for (i in 0 until interfaceCount) {
            usbInterface = usbDevice.getInterface(i)
            var usbEndpointCount = usbInterface.endpointCount
            for (j in 0 until usbEndpointCount) {
                val endpoint = usbInterface.getEndpoint(j)
                // Only bulk endpoints with a maxPacketSize of exactly 32 are used. If several
                // match in one interface, the last one of each direction is kept.
                if (endpoint?.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    endpoint?.maxPacketSize == 32) {
                    if (endpoint?.direction== UsbConstants.USB_DIR_IN){
                        readEndpoint = endpoint
                        readMaxPackage = endpoint.maxPacketSize
                    }
                    if (endpoint?.direction== UsbConstants.USB_DIR_OUT){
                        writeEndpoint = endpoint
                        writeMaxPackage = endpoint.maxPacketSize
                    }
                }
            }
            if (readEndpoint != null && writeEndpoint != null) {
                break
            }
            usbInterface = null
        }

        // When no interface matched, the opened connection is closed, and isConnect stays false.
        if (usbInterface != null){
            ch57xDevice.connection = usbDeviceConnection
            ch57xDevice.usbInterface = usbInterface
            ch57xDevice.readEndpoint = readEndpoint
            ch57xDevice.writeEndpoint = writeEndpoint

            ch57xDevice.readMaxPackage = readMaxPackage
            ch57xDevice.writeMaxPackage = writeMaxPackage

            // Passing true forces the claim, detaching any kernel driver bound to the interface.
            usbDeviceConnection.claimInterface(usbInterface, true)

            ch57xDevice.isConnect = true

            // Only one device is recorded helper-wide. Connecting a second device replaces the
            // first, and hasConnected then returns false for the first.
            setConnectedUsbDevice(ch57xDevice.device)
        } else {
            usbDeviceConnection.close()
        }

        isConnecting = false
    }

    /**
     * Releases the interface before closing the connection. Clearing connection and writeEndpoint
     * makes writeData return -1, and isConnect false ends the queryDeviceInfo loop. The recorded
     * connected device is cleared only when it is this device.
     */
    fun disconnect(ch57xDevice: CH57xDevice) {
        Log.i(logTag, "disconnect:$ch57xDevice")
        ch57xDevice.connection?.releaseInterface(ch57xDevice.usbInterface)
        ch57xDevice.connection?.close()
        ch57xDevice.connection = null
        ch57xDevice.usbInterface = null
        ch57xDevice.readEndpoint = null
        ch57xDevice.writeEndpoint = null
        ch57xDevice.readMaxPackage = 0
        ch57xDevice.writeMaxPackage = 0
        ch57xDevice.isConnect = false
        if (hasConnected(ch57xDevice.device!!)) {
            setConnectedUsbDevice(null)
        }

        stopReadData(ch57xDevice)
        stopHeartBeat(ch57xDevice)
    }

    // 当前设备是否已经连接
    fun hasConnected(device: UsbDevice):Boolean{
        // Compares the UsbDevice objects with ==, that is, equals.
        var connectedDevice:UsbDevice? = this.getConnectedUsbDevice()
        if (connectedDevice != null && connectedDevice == device){
            return true
        }

        return false
    }

    fun hasPermission(device: UsbDevice):Boolean{
        return usbManager!!.hasPermission(device)
    }

    /**
     * On Android S and above the PendingIntent is immutable, so the system cannot add the granted
     * extra. That receiver therefore asks hasPermission for the device captured from this call.
     * The older branch reads EXTRA_PERMISSION_GRANTED and calls the listener only on a grant, so a
     * denial gives no callback there.
     */
    fun requestPermission(device: UsbDevice){
        val intentFilter = IntentFilter()
        intentFilter.addAction(ACTION_USB_PERMISSION)
        val pendingIntent: PendingIntent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(context,
                REQUEST_USB,
                Intent(ACTION_USB_PERMISSION),
                PendingIntent.FLAG_IMMUTABLE
            )
            // A new receiver is registered on every request and unregistered by its answer.
            context?.registerReceiver(object : BroadcastReceiver() {

                override fun onReceive(context: Context?, intent: Intent?) {
                    synchronized(this) {
                        Log.d(logTag, "onReceive:$intent")
                        // Unregistering first means this receiver handles a single answer.
                        this@UsbHelper.context?.unregisterReceiver(this)
                        var ch57xDevice = CH57xDevice(device)
                        var granted = hasPermission(device)
                        ch57xDeviceListener?.onDevicePermission(ch57xDevice,granted)
                    }
                }
            }, intentFilter, Context.RECEIVER_EXPORTED)
        }else{
            pendingIntent = PendingIntent.getBroadcast(context, REQUEST_USB, Intent(ACTION_USB_PERMISSION), 0)
            context?.registerReceiver(object : BroadcastReceiver() {

                override fun onReceive(context: Context?, intent: Intent?) {
                    synchronized(this) {
                        this@UsbHelper.context?.unregisterReceiver(this)
                        // The !! throws if the broadcast comes with a null intent.
                        var granted = intent?.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)!!
                        if (granted) {
                            // "device" is the key that UsbManager.EXTRA_DEVICE uses.
                            var device: UsbDevice? = intent?.getParcelableExtra("device")
                            Log.d(logTag, "device permission granted:$device,granted:$granted")

                            device?.let {
                                val ch57xDevice = CH57xDevice(it)
                                var hasPermission = hasPermission(it)
                                ch57xDeviceListener?.onDevicePermission(ch57xDevice,hasPermission)
                            }
                        }
                    }
                }
            }, intentFilter)
        }

        // Shows the system prompt. The answer comes back as an ACTION_USB_PERMISSION broadcast to
        // the receiver registered above.
        usbManager?.requestPermission(device, pendingIntent)
    }

    /**
     * Shared by all UsbHelper instances and all devices, so one listener, one device list and one
     * thread map serve the whole process.
     */
    companion object{
        private var dataListener: DataListener? = null
        private val TAG = "CH57xDevice"
        val ACTION_USB_PERMISSION = "com.pak.lighting.USB_PERMISSION"
        val ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE"

        val REQUEST_USB = 1000
        val CH57xProductId = 0x5523
        private val _deviceList: MutableList<CH57xDevice> = mutableListOf<CH57xDevice>()

        private val readDataThreadMap = hashMapOf<String,ReadDataThread>()

        private val heartBeatThreadMap = hashMapOf<String,HeartBeatThread>()

        /**
         * Vendor-type, host-to-device control transfer with no data stage and a 500 ms timeout.
         * Its result is discarded, and it throws if the device has no connection.
         */
        fun writeCtrl(ch57xDevice: CH57xDevice?, request:Int, value:Int, index: Int){
            ch57xDevice?.connection!!.controlTransfer(
                UsbConstants.USB_TYPE_VENDOR or 0x00 or
                        UsbConstants.USB_DIR_OUT,
                request, value, index, null, 0, 500
            )
        }

        /**
         * Reads at most 2 bytes into result with index 0, so result must hold at least 2 bytes. It
         * returns the byte count, or a negative value on failure.
         */
        fun readCtrl(ch57xDevice: CH57xDevice?,request:Int,value: Int, result:ByteArray):Int{
            return ch57xDevice?.connection!!.controlTransfer(UsbConstants.USB_TYPE_VENDOR or 0x00 or UsbConstants.USB_DIR_IN
                , request, value, 0, result, 2, 500)
        }

        /**
         * Sends data in pieces of at most writeMaxPackage bytes. Example: 70 bytes with 32-byte
         * packets go as 32, 32 and 6, and it returns 70. A short transfer advances offset only by
         * the count actually sent, and the loop sends the rest.
         */
        @JvmOverloads
        fun writeData(ch57xDevice: CH57xDevice?,
                              data:ByteArray,
                              timeout:Int=1000):Int{
            if (data.size > 0 && ch57xDevice?.connection!=null && ch57xDevice.writeEndpoint!=null){
                Log.i(TAG, "writeData:${HexUtil.byteArray2HexStr(data, true)}")
                // Locks on the companion, so writes from sendCommand, heartbeat and query threads
                // never interleave packets, even across different devices.
                synchronized(this){
                    var offset = 0
                    var remainLen = data.size
                    var writeCount:Int? = null
                    while (remainLen > 0){
                        writeCount = ch57xDevice.connection?.bulkTransfer(ch57xDevice.writeEndpoint, data, offset, Math.min(remainLen,ch57xDevice.writeMaxPackage),timeout)
                        // If the first packet fails it returns -2, otherwise the bytes already
                        // sent. Example: the third packet fails and 64 is returned. -1 means empty
                        // data or no open connection and endpoint.
                        if (writeCount!! < 0){
                            if (offset <= 0){
                                offset = -2
                            }
                            Log.i(TAG, "writeData offset:$offset")
                            return offset // timeout or failed
                        }

                        offset += writeCount
                        remainLen -= writeCount
                    }

                    Log.i(TAG, "writeData done:$offset")
                    return offset
                }
            }
            return -1
        }

        /**
         * Same replace-and-flag pattern as startReadData, using heartBeatThreadMap. interval is
         * passed to HeartBeatThread unchanged.
         */
        fun startHeartBeat(ch57xDevice: CH57xDevice, interval:Long){
            val deviceName = ch57xDevice.device?.deviceName!!
            var heartBeatThread = heartBeatThreadMap[deviceName]
            heartBeatThread?.let {
                it.isStopped = true
            }

            heartBeatThread = HeartBeatThread(ch57xDevice,interval)
            heartBeatThread.start()
            heartBeatThreadMap[deviceName] = heartBeatThread
        }

        /**
         * Only flags the thread, and the map entry is kept.
         */
        fun stopHeartBeat(ch57xDevice: CH57xDevice){
            val deviceName = ch57xDevice.device?.deviceName!!
            var heartBeatThread = heartBeatThreadMap[deviceName]
            heartBeatThread?.let {
                it.isStopped = true
            }
        }

        /**
         * Each call starts another thread, so calling it twice doubles the queries. With all three
         * fields missing, one pass sends three queries over about 3 s.
         */
        fun queryDeviceInfo(ch57xDevice: CH57xDevice){
            Thread{
                // Polls until uid, version and networkSetting are all set, sending each missing
                // query about 1 s apart. The fields are expected to be filled from elsewhere. The
                // thread ends once the device is disconnected; if a reply never comes while it
                // stays connected, it goes on.
                while (ch57xDevice.isConnect){
                    // Checked at the top of each pass, so a field filled while the thread sleeps
                    // ends the loop on the next pass.
                    if (ch57xDevice.uid != null && ch57xDevice.version != null && ch57xDevice.networkSetting != null){
                        break
                    }

                    if (ch57xDevice.uid == null){
                        writeData(ch57xDevice,CmdBuilder.buildCmd(Cmd.UART_CMD_CODE_GET_UID,null)!!,500)
                        Thread.sleep(1000)
                    }

                    if (ch57xDevice.version == null){
                        writeData(ch57xDevice,CmdBuilder.buildCmd(Cmd.UART_CMD_CODE_GET_VER,null)!!,500)
                        Thread.sleep(1000)
                    }

                    if (ch57xDevice.networkSetting == null){
                        writeData(ch57xDevice,CmdBuilder.buildCmd(Cmd.UART_CMD_CODE_GET_NWK,null)!!,500)
                        Thread.sleep(1000)
                    }
                }
            }.start()
        }
    }
}
