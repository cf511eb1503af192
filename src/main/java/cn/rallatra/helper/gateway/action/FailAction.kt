/*
 * Failure reply; UdpReceiveThread treats the reason "already connected" as a successful
 * connection.
 */
package cn.rallatra.helper.gateway.action

class FailAction(action: String, version: String) : Action(action, version) {
    var reason: String? = null

    constructor(reason: String, action: String, version: String) : this(action, version) {
        this.reason = reason
    }
}
