/*
 * Stand-in for the part of Android's USB host that bulk transfers to the CH57x dongle go through.
 * Robolectric's own UsbRequest.queue blocks until its buffer is full, so ReadDataThread's twenty
 * up-front queue calls could not return; these shadows queue without blocking, hand each frame
 * written to the bulk OUT endpoint to the dongle stand-in, and let requestWait fill the oldest
 * queued request with up to 32 bytes of the dongle's replies, as a 32-byte bulk IN endpoint does.
 * Robolectric's ShadowUsbManager still lists devices and grants permission; as on a phone, a
 * device that is no longer attached can't be opened.
 */
package cn.rallatra.helper.stubs

import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbRequest
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbManager
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

object DongleUsb {
    /** The dongle stand-in behind each plugged-in device name. */
    val plugged = ConcurrentHashMap<String, Ch57xStandIn>()

    /** A CH57x UsbDevice: product id 0x5523, one interface with 32-byte bulk IN and OUT. */
    fun device(name: String, dongle: Ch57xStandIn): UsbDevice {
        plugged[name] = dongle
        val bulk = UsbConstants.USB_ENDPOINT_XFER_BULK
        val usbInterface = UsbInterface(0, 0, "CH57x", 0xFF, 0, 0)
        usbInterface.setEndpoints(arrayOf(UsbEndpoint(0x82, bulk, 32, 0), UsbEndpoint(0x02, bulk, 32, 0)))
        val configuration = UsbConfiguration(1, "CH57x", 0, 50)
        configuration.setInterfaces(arrayOf(usbInterface))
        return UsbDevice.Builder(name, 0x1A86, 0x5523, 0, 0, 0, "WCH", "CH57x", "1.0", arrayOf(configuration),
            "0001", false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "0001"
        })
    }
}

@Implements(UsbManager::class)
class DongleUsbManagerShadow : ShadowUsbManager() {
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection? =
        if (deviceList.containsKey(device.deviceName)) super.openDevice(device) else null
}

@Implements(UsbDeviceConnection::class)
class DongleConnectionShadow {
    private var framer: Ch57xStandIn.Framer? = null
    private val replies = LinkedBlockingDeque<ByteArray>()
    internal val queued = LinkedBlockingQueue<UsbRequest>()
    @Volatile private var closed = false

    @Implementation
    protected fun __constructor__(device: UsbDevice) {
        framer = DongleUsb.plugged[device.deviceName]?.Framer()
    }

    /**
     * This stub always succeeds, whatever force is; Android's claimInterface can return false.
     */
    @Implementation
    protected fun claimInterface(usbInterface: UsbInterface, force: Boolean) = true

    @Implementation
    protected fun releaseInterface(usbInterface: UsbInterface) = true

    @Implementation
    protected fun close() {
        closed = true
    }

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        // An IN transfer gives -1 in this stub, unlike Android, which reads into the buffer. The
        // timeout is ignored.
        if (closed || endpoint.direction != UsbConstants.USB_DIR_OUT) return -1
        val dongle = framer ?: return -1
        val frames = dongle.feed(buffer.copyOfRange(offset, offset + length))
        synchronized(replies) { replies.addAll(frames) }
        return length
    }

    /**
     * The oldest queued request, filled with the next 32 reply bytes: the frames of one answer
     * are joined and cut at 32 bytes. Null once closed.
     */
    @Implementation
    protected fun requestWait(): UsbRequest? {
        while (!closed) {
            var chunk = replies.poll(50, TimeUnit.MILLISECONDS) ?: continue
            synchronized(replies) {
                while (chunk.size < 32) chunk += replies.poll() ?: break
                if (chunk.size > 32) {
                    replies.addFirst(chunk.copyOfRange(32, chunk.size))
                    chunk = chunk.copyOf(32)
                }
            }
            val request = queued.take()
            Shadow.extract<DongleRequestShadow>(request).buffer!!.put(chunk)
            return request
        }
        return null
    }
}

@Implements(UsbRequest::class)
class DongleRequestShadow {
    @RealObject private lateinit var realRequest: UsbRequest
    private var connection: UsbDeviceConnection? = null
    internal var buffer: ByteBuffer? = null

    @Implementation
    protected fun initialize(connection: UsbDeviceConnection?, endpoint: UsbEndpoint?): Boolean {
        this.connection = connection
        return true
    }

    @Implementation
    protected fun queue(buffer: ByteBuffer): Boolean {
        this.buffer = buffer
        Shadow.extract<DongleConnectionShadow>(connection).queued.add(realRequest)
        return true
    }

    @Implementation
    protected fun queue(buffer: ByteBuffer, length: Int): Boolean = queue(buffer)

    @Implementation
    protected fun close() {
    }
}
