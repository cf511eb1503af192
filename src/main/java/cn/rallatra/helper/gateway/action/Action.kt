package cn.rallatra.helper.gateway.action

/**
 * A JSON action exchanged with a gateway on its control port; Gson writes the subclasses and reads
 * this base to learn which action arrived, so action may be null.
 */
open class Action(val action: String?, val version: String?)
