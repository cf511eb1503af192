/*
 * Reply to a connect request; its port becomes the gateway's data port.
 */
package cn.rallatra.helper.gateway.action

class ConnectedAction(action: String, version: String) : Action(action, version) {
    var port: Int? = null

    constructor(port: Int, action: String, version: String) : this(action, version) {
        this.port = port
    }
}
