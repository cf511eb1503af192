package cn.rallatra.helper.gw.service

import android.util.Log
import cn.rallatra.helper.util.HexUtil
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MulticastService(val multicastIP: String, val multicastPort: Int, val udpListenPort: Int) {
  companion object {
    val TAG: String = MulticastService::class.java.name
  }

  private val scope = CoroutineScope(Dispatchers.IO + Job())
  private var inetAddress = InetAddress.getByName(multicastIP)
  private var multicastSocket: MulticastSocket? = null
  private var receiveMulticastSocket: MulticastSocket? = null

  fun startSearch(bytes: ByteArray?, listener: DataListener?) {
    scope.launch {
      try {
        // The sockets of an earlier search are closed before new ones take their place.
        closeUdp()
        inetAddress = InetAddress.getByName(multicastIP)
        multicastSocket = MulticastSocket(multicastPort)
        //设置为本地有效，避免数据发送到公网
        multicastSocket?.setTimeToLive(1)
        //加入到多点广播组
        multicastSocket?.joinGroup(inetAddress)

        // Start the listener before sending, so early replies are not lost.
        setupUdpListener(listener)

        //指定接收端主机地址和端口号
        val packet = DatagramPacket(bytes, bytes?.size ?: 0, inetAddress, multicastPort)
        multicastSocket?.send(packet)
        // Replies come to the receiving socket, so the sending one is done.
        multicastSocket?.close()
        Log.d(TAG,"startSearch:${multicastIP}:${multicastPort}:${HexUtil.byteArray2HexStr(bytes,true)}")
      } catch (e: Exception) {
        Log.e(TAG, "Search failed: ${e.message}")
      }
    }
  }

  fun closeUdp() {
    multicastSocket?.close()
    receiveMulticastSocket?.close()
  }

  private fun setupUdpListener(listener: DataListener?) {
    // This socket joins the same group on its own port, separate from the sending one.
    receiveMulticastSocket = MulticastSocket(udpListenPort)
    receiveMulticastSocket!!.joinGroup(inetAddress)
    // The loop keeps to this search's socket, which a later search replaces and closes.
    val socket = receiveMulticastSocket
    CoroutineScope(Dispatchers.Default).launch {
      // closeUdp ends this loop because the blocked receive throws and the loop breaks.
      while (socket?.isClosed != true) {
        // Packets longer than 1024 bytes are cut to 1024.
        val data = ByteArray(1024)
        val p = DatagramPacket(data, data.size, InetAddress.getByName(multicastIP), udpListenPort)
        try {
          socket?.receive(p)
          // A receive that a close raced with can still return; the closed search takes no reply.
          if (socket?.isClosed == true) break
          Log.d(TAG, "receive:${p.address.hostAddress}:${p.port}")
          // Pass only the bytes actually received, not the whole buffer.
          listener?.onReceive(p.address, p.port, p.data.copyOfRange(0, p.length))
        } catch (e: Exception) {
          Log.d(TAG, "receive error:${e.message}")
          break
        }
      }
    }
  }


  interface DataListener{
    fun onReceive(address: InetAddress, port: Int, data: ByteArray)
  }

}
