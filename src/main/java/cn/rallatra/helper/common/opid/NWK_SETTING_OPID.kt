/*
 * Holds network setting opid numbers as mutable companion integers, running from ALL at 0 to
 * SLOT_SIZE at 9 with no gaps.
 */
package cn.rallatra.helper.common.opid

class NWK_SETTING_OPID {
    companion object {
        var ALL = 0
        var UNICAST_ADDRESS = 1
        var GROUP_ADDRESS = 2
        var NETWORK_ID = 3
        var PASSWORD = 4
        var NODE_TYPE = 5
        var NETWORK_TTL = 6
        var GROUP_TTL = 7
        var RETRY_COUNT = 8
        var SLOT_SIZE = 9
    }
}
