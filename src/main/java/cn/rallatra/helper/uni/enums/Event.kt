package cn.rallatra.helper.uni.enums

/**
 * Events sent to the script layer as the "event" field of each callback.
 */
enum class Event(val value: String, val desc: String) {
    /**
     * The value strings are what the script compares, so renaming one breaks pages.
     */
    INIT("init", "初始化成功"),
    CONNECTION("connection", "连接状态变化"),
    FOUND("found", "发现设备"),
    NOT_FOUND("not_found", "未发现设备"),
    CONNECTED("connected", "已连接"),
    DIS_CONNECTED("disconnected", "已断开连接"),
    SENT("sent", "已发送"),
    DATA("data", "收到数据"),
    ERROR("error", "错误"),
    ERROR_NOT_CONNECT_DEVICE("error_not_connect_device", "未连接设备"),
    RESET("reset", "已重置")
}
