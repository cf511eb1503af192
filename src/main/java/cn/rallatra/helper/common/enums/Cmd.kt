/*
 * Maps each UART command name to its integer code; each request code is even and its reply,
 * suffixed REP, is the next odd number, e.g. GET_NWK 10 and GET_NWK_REP 11.
 */
package cn.rallatra.helper.common.enums

enum class Cmd(val cmd: Int) {
    UART_CMD_CODE_HEART(0),
    UART_CMD_CODE_HEART_REP(1),
    UART_CMD_CODE_GET_VER(2),
    UART_CMD_CODE_GET_VER_REP(3),
    UART_CMD_CODE_GET_UID(4),
    UART_CMD_CODE_GET_UID_REP(5),

    UART_CMD_CODE_GET_NWK(10),
    UART_CMD_CODE_GET_NWK_REP(11),
    UART_CMD_CODE_SET_NWK(12),
    UART_CMD_CODE_SET_NWK_REP(13),

    UART_CMD_CODE_SEND(16),
    UART_CMD_CODE_SEND_REP(17),
    UART_CMD_CODE_RECV(18),
    UART_CMD_CODE_RECV_REP(19),

    /**
     * 0xff is 255, well outside the paired request and reply codes.
     */
    UART_CMD_CODE_ERROR(0xff)
}
