/*
 * Lists mesh operation codes with their byte values and builds operation payloads from them.
 * OperateBuilder joins an opcode byte, an optional opid byte and optional parameter bytes into one
 * array. The companion maps an integer back to its constant and tests whether a code is in the
 * device-sent set, which holds only OPC_BEACON.
 */
package cn.rallatra.helper.common.enums

enum class OpCode(val code: Int) {
    OPC_SEN_STS(0x01),                  //报警上报
    OPC_SCAN_DEV_SET(0x03),             //添加从设备模式
    OPC_ALC_UCA_SET(0x04),              //为从设备分配地址
    OPC_QUIT_SCAN_SET(0x05),            //广播结束添加从设备模式
    OPC_BEACON(0x0A),                   //设备开始广播opcode
    OPC_HEART_BEAT_STS(0x0B),           //心跳状态上报
    OPC_GROUPING_SET(0x10),             //将从设备加入到组中
    OPC_ADD_NBR_SET(0x11),              //添加邻居节点
    OPC_DEL_NBR_SET(0x12),              //删除邻居节点
    OPC_RESTART_SET(0x20),              //从设备重启命令
    OPC_RESTORE_SET(0x21),              //从设置恢复出厂
    OPC_DEV_INFO_GET(0x30),             //从设备类型获取
    OPC_DEV_INFO_STS(0x31),             //从设备类型上报
    OPC_USE_INFO_GET(0x32),             //从设备版本获取
    OPC_USE_INFO_STS(0x33),             //从设备版本上报
    OPC_RADIO_FREQ_GET(0x36),           //从设备频道获得
    OPC_RADIO_FREQ_STS(0x37),           //从设备频道上报
    OPC_NWK_SETTING_SET(0x38),          //网络配置设置
    OPC_NWK_SETTING_GET(0x3A),          //网络配置获取
    OPC_NWK_SETTING_STS(0x3B),          //网络配置上报
    OPC_SUBSCRIBE_SET(0x3C),            //订阅地址
    OPC_SUBSCRIBE_GET(0x3E),            //获取订阅地址
    OPC_SUBSCRIBE_STS(0x3F),            //订阅地址上报
    OPC_HEART_BEAT_SETTING_SET(0x40),   //心跳参数设置
    OPC_HEART_BEAT_SETTING_GET(0x42),   //心跳参数获取
    OPC_HEART_BEAT_SETTING_STS(0x43),   //心跳参数上报
    OPC_SEN_SETTING_SET(0x44),           //mash_sensor模块设置
    OPC_SEN_SETTING_GET(0x46),           //mash_sensor模块获取
    OPC_SEN_SETTING_STS(0x47),           //mash_sensor模块上报
    OPC_IRC_SETTING_SET(0x48),          //人体感应设置
    OPC_IRC_SETTING_GET(0x4A),          //人体感应获取
    OPC_IRC_SETTING_STS(0x4B),          //人体感应上报
    OPC_LAMP_SETTING_SET(0x4C),         //灯光配置设置
    OPC_LAMP_SETTING_GET(0x4E),         //灯光配置获取
    OPC_LAMP_SETTING_STS(0x4F),         //灯光配置上报
    OPC_ALS_SETTING_SET(0x52),          //光敏配置设置
    OPC_ALS_SETTING_GET(0x54),          //光敏配置获取
    OPC_ALS_SETTING_STS(0x55),          //光敏配置上报
    OPC_PANEL_SETTING_SET(0x56),        //面板配置设置
    OPC_PANEL_SETTING_GET(0x58),        //面板配置获取
    OPC_PANEL_SETTING_STS(0x59),        //面板配置上报
    OPC_REPORT_SETTING_SET(0x5A),       //面板上报配置设置
    OPC_REPORT_SETTING_GET(0x5C),       //面板上报配置获取
    OPC_REPORT_SETTING_STS(0x5D),        //面板上报配置上报
    OPC_WIRELESS_PANEL_OPERATE(0xCD);   //无线面板操作

    /**
     * Takes the opcode as a plain Int rather than an OpCode constant; opid has no default, so
     * callers pass null explicitly, while param may be omitted.
     */
    class OperateBuilder(
        private val opCode: Int,
        private val opid: Int?,
        private val param: ByteArray? = null
    ) {

        /**
         * 组装操作数据: opcode + opid(可选) + 参数(可选)
         */
        fun buildOperate(): ByteArray {
            // toByte keeps only the low 8 bits, so 0xCD becomes the signed byte -51 with the same
            // bit pattern.
            var bs = byteArrayOf(opCode.toByte())
            // Copied into a local so the null check smart-casts the property to a non-null Int.
            val opid = this.opid
            if (opid != null) {
                // ByteArray plus returns a new array, hence the reassignment; opcode 0x4E with
                // opid 0x13 gives [0x4E, 0x13].
                bs += opid.toByte()
            }
            val param = this.param
            // Adding param [0x01, 0x02] to that example gives four bytes: opcode, opid, then the
            // parameters in order.
            return if (param != null) bs + param else bs
        }
    }

    companion object {

        @JvmStatic
        fun getByInt(opCode: Int): OpCode? {
            // Returns null for codes with no constant; 0x02, for instance, is unassigned.
            return values().firstOrNull { it.code == opCode }
        }

        @JvmStatic
        fun isDevice(opCode: Int): Boolean {
            // The list holds only OPC_BEACON's 0x0A, so only 10 returns true; a fresh list is
            // built on every call.
            return arrayListOf(OPC_BEACON.code).contains(opCode)
        }

    }
}
