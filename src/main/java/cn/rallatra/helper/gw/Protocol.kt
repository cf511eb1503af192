/*
 * Splits a received gateway frame into fields at fixed byte offsets: a two-byte head, a two-byte
 * size, a six-byte mac, a two-byte cmd, a two-byte checksum, then the body. The companion builds
 * outgoing frames by joining the same parts in that order, with a checksum taken over the body
 * alone.
 */
package cn.rallatra.helper.gw

import cn.rallatra.helper.util.GsonUtil
import cn.rallatra.helper.util.HexUtil

class Protocol(byteArray: ByteArray) {
  var headByte:ByteArray? = null //F0 F1
  var sizeByte:ByteArray? = null //len
  var macByte:ByteArray? = null //mac
  var cmdByte:ByteArray? = null //cmd
  var checkByte:ByteArray? = null //check sum
  var bodyByte:ByteArray? = null //body

  init {
    // Any field past the end of a short input stays null, so a 12-byte array yields head, size,
    // mac and cmd but no checksum or body.
    if(byteArray.size >= 2) headByte = byteArray.copyOfRange(0,2)
    if(byteArray.size >= 4) sizeByte = byteArray.copyOfRange(2,4)
    if(byteArray.size >= 10) macByte = byteArray.copyOfRange(4,10)
    if(byteArray.size >= 12) cmdByte = byteArray.copyOfRange(10,12)
    if(byteArray.size >= 14) checkByte = byteArray.copyOfRange(12,14)
    if(byteArray.size > 14) bodyByte = byteArray.copyOfRange(14,byteArray.size)
  }

  override fun toString(): String {
    return GsonUtil.toJson(this)
  }

  companion object{
    fun build(mac: String,cmd: Int,data:ByteArray):ByteArray{
      val head = byteArrayOf(0xf0.toByte(),0xf1.toByte())
      val cmdArray = HexUtil.int2ByteArrayBE(cmd)
      val macArray = HexUtil.str2HexArray(mac)!!
      val check = calculateChecksum(data)
      // The length counts the whole frame, with head and length field each taken as two bytes.
      val len = 2 + 2 + macArray.size + cmdArray.size + check.size + data.size
      val sizeArray = HexUtil.int2ByteArrayBE(len)
      return head + sizeArray + macArray + cmdArray + check + data
    }

    fun calculateChecksum(data:ByteArray): ByteArray {
      if(data.isEmpty()){
        return byteArrayOf(0x00,0x00)
      }
      var sum = 0
      for(i in data){
        sum += (i.toInt() and 0xff)
      }
      // Only the low 16 bits of the byte sum are kept, so the body 0xFF 0x02 sums to 0x101 and
      // gives 0x01 0x01.
      sum = 0xffff and sum
      return byteArrayOf((sum ushr 8).toByte(),(sum and 0xff).toByte())
    }
  }
}
