/*
 * Message preset to action "disconnect" at version "1.2".
 */
package cn.rallatra.helper.gateway.action

class DisconnectAction : Action("disconnect", "1.2")
