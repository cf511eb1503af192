/*
 * Names three connection kinds, each holding a string equal to its own constant name.
 */
package cn.rallatra.helper.common.enums

enum class ConnectionType(val type: String) {
    NONE("NONE"),
    USB("USB"),
    GATEWAY("GATEWAY")
}
