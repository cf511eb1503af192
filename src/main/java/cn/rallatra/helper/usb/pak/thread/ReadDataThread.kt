/*
 * Reads bytes from a CH57xDevice's read endpoint and splits them into frames. run() keeps 20
 * asynchronous USB requests queued and appends each completed request's bytes to a running buffer,
 * which findData then scans. Each complete frame goes to listener, and the buffer is cut just past
 * the last frame so that a partial frame waits for more bytes. Setting isStopped ends the loop
 * after the next completion; the requests are then cancelled and closed.
 */
package cn.rallatra.helper.usb.pak.thread

import android.hardware.usb.UsbRequest
import android.os.Build
import android.util.Log
import cn.rallatra.helper.common.Consts
import cn.rallatra.helper.usb.pak.bean.ch57x.Ch57xData
import cn.rallatra.helper.usb.pak.bean.ch57x.CH57xDevice
import cn.rallatra.helper.usb.pak.listener.NetworkReceiveDataListener
import cn.rallatra.helper.util.HexUtil
import java.nio.Buffer
import java.nio.ByteBuffer

class ReadDataThread() : Thread() {

    /**
     * onDataReceived runs on this reading thread, once per frame, in stream order.
     */
    interface ReceiveListener {
        fun onDataReceived(data: ByteArray)
    }

    var listener: ReceiveListener? = null
    private val TAG = "ReadDataThread"

    @Volatile var isStopped = false

    private var ch57xDevice: CH57xDevice? = null
    private var networkReceiveDataListener: NetworkReceiveDataListener? = null

    constructor(
        ch57xDevice: CH57xDevice,
        networkReceiveDataListener: NetworkReceiveDataListener
    ) : this() {
        priority = Thread.MAX_PRIORITY
        this.ch57xDevice = ch57xDevice
        this.networkReceiveDataListener = networkReceiveDataListener
    }

    /**
     * One found frame: byteArray holds its bytes, and index is the byte offset just past its end
     * in the scanned array.
     */
    class ByteData {
        var byteArray: ByteArray? = null
        var index: Int = 0
    }

    /**
     * Works on the hex string, where each byte takes two characters, so every offset here is in
     * characters and halves to a byte offset.
     */
    private fun findData(bytes: ByteArray): List<ByteData> {
        val resultList = ArrayList<ByteData>()
        //先转化为字符串
        val hexStr = HexUtil.byteArray2HexStr(bytes)!!
        var p = hexStr.indexOf(Consts.HEAD)
        var p0 = 0
        while (p >= 0) {
            // The length byte ends at hex offset p + 8.
            if (hexStr.length >= p + 8) {
                val dataLength = hexStr.substring(p + 6, p + 8)
                // packageLength is the character offset where the frame ends, not its size: the
                // length byte counts the bytes between it and the final two bytes. For a head at p
                // = 0 with length byte 05, the end is 0 + 8 + 10 + 4 = 22, which gives an 11-byte
                // frame.
                val packageLength = p + 8 + HexUtil.hex2Int(dataLength) * 2 + 4
                if (hexStr.length >= packageLength) {
                    p0 = hexStr.indexOf(Consts.HEAD, p + Consts.HEAD_SIZE)
                    // A frame is kept if the next head lies at or after its end, or if its CRC
                    // holds (a head inside it is then data, and scanning resumes after it);
                    // otherwise this head is skipped and scanning resumes at the next one.
                    val resultStr = hexStr.substring(p, packageLength)
                    val frameBytes = HexUtil.str2HexArray(resultStr)
                    if (p0 < 0 || packageLength <= p0 || Ch57xData(frameBytes).isCrc16Valid) {
                        if (p0 in 0 until packageLength) p0 = hexStr.indexOf(Consts.HEAD, packageLength)
                        val byteData = ByteData()
                        byteData.byteArray = frameBytes
                        byteData.index = (p + resultStr.length) / 2
                        resultList.add(byteData)
                    }
                } else {
                    // An incomplete frame stops the scan, and its bytes stay in the caller's
                    // buffer until more arrive.
                    break
                }
            } else {
                break
            }
            p = p0
        }
        return resultList
    }


    override fun run() {
        if (ch57xDevice!!.connection == null || ch57xDevice!!.readEndpoint == null) {
            Log.i(TAG, "device not connected$this")
            return
        }
        Log.i(TAG, "start read data")
        // Twenty 32-byte reads stay pending while earlier completions are handled. Each buffer is
        // kept as clientData so that it can be found again from the request that requestWait
        // returns.
        val usbRequests = arrayOfNulls<UsbRequest>(20)
        for (i in 0 until 20) {
            usbRequests[i] = UsbRequest()
            usbRequests[i]?.initialize(
                ch57xDevice!!.connection, ch57xDevice!!.readEndpoint
            )
            val buffer = ByteBuffer.allocate(32)
            usbRequests[i]?.clientData = buffer
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                usbRequests[i]?.queue(buffer)
            } else {
                usbRequests[i]?.queue(buffer, 32)
            }
        }


        var dataParts = ByteArray(0)
        while (!isStopped) {
            // requestWait blocks until any queued request on this connection completes, so
            // isStopped is only checked between completions.
            val request = ch57xDevice!!.connection?.requestWait()
            request?.let {
                val buffer = request.clientData as ByteBuffer
                val length = buffer.position()
                if (length > 0) {
                    val readBytes = buffer.array()
                    // Only the length bytes received are appended, not the whole 32-byte
                    // backing array.
                    dataParts += readBytes.copyOf(length)

                    val frames = findData(dataParts)
                    var lastFrame : ByteData? = null
                    frames.forEach{
                        listener?.onDataReceived(it.byteArray!!)
                        lastFrame = it
                    }
                    //找到完整的，去除头部几个数据
                    if(lastFrame!=null){
                        // Bytes up to the end of the last frame are dropped, including unframed
                        // bytes before it; if no frame was found, the buffer keeps growing.
                        dataParts = dataParts.copyOfRange(lastFrame!!.index,dataParts.size)
                    }
                } else {
                    Log.e(TAG, "read error:$length")
                }
                (buffer as Buffer).clear()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    request.queue(buffer)
                } else {
                    request.queue(buffer, 32)
                }
            }
        }
        usbRequests.forEach {
            it?.cancel()
            it?.close()
        }
    }
}
