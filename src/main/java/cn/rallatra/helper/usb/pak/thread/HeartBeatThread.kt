/*
 * Background loop that sends a heartbeat command to one CH57xDevice and then sleeps for interval
 * milliseconds (5000 unless the two-argument constructor sets it). It repeats until isStopped is
 * set or the thread is interrupted. isStopped is volatile, so a write from another thread ends the
 * loop at its next check.
 */
package cn.rallatra.helper.usb.pak.thread

import cn.rallatra.helper.common.enums.Cmd
import cn.rallatra.helper.usb.pak.CmdBuilder
import cn.rallatra.helper.usb.pak.UsbHelper
import cn.rallatra.helper.usb.pak.bean.ch57x.CH57xDevice

class HeartBeatThread() : Thread() {

    @Volatile var isStopped = false
    private var interval = 5000L

    private var ch57xDevice : CH57xDevice?=null

    constructor(ch57xDevice : CH57xDevice, interval: Long) : this() {
        this.ch57xDevice = ch57xDevice
        this.interval = interval
    }

    override fun run() {
        while (!isStopped) {
            val bs = CmdBuilder.buildCmd(Cmd.UART_CMD_CODE_HEART, null)
            UsbHelper.writeData(ch57xDevice,bs!!,500)
            try {
                sleep(interval)
            } catch (e: InterruptedException) {
                isStopped = true
            }
        }
    }
}
