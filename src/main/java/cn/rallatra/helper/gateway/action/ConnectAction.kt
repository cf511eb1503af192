package cn.rallatra.helper.gateway.action

/**
 * Outgoing message with action "connect": the local UDP port the gateway answers to and the XOR
 * key of the data frames.
 */
class ConnectAction(var port: Int, var secretKey: String) : Action("connect", "1.2")
