/*
 * Holds a uid read from the byte array by NumUtil.toLongBE; a null array leaves uid at 0.
 */
package cn.rallatra.helper.usb.pak.bean.ch57x.data

import cn.rallatra.helper.util.NumUtil

import java.io.Serializable

/**
 * uid 实体
 */
class UidData(dataArray: ByteArray?) : Serializable {
    var uid: Long = 0
     init {
         if (dataArray != null) {
             this.uid = NumUtil.toLongBE(dataArray)
         }
     }
}
