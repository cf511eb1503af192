/*
 * Discovery reply; its mac and deviceId fill the found Gateway.
 */
package cn.rallatra.helper.gateway.action

class FoundAction(action: String, version: String) : Action(action, version) {

    var mac: String? = null
    var deviceId: String? = null

}
