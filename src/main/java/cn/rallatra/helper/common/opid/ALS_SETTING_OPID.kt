/*
 * Holds ALS setting opid numbers as mutable companion integers, running from ALL at 0 up to 6.
 */
package cn.rallatra.helper.common.opid

class ALS_SETTING_OPID {
    companion object {
        var ALL = 0
        var TARGET_BRIGHTNESS = 1
        var SYNC_ENABLE = 2
        var SYNC_PERIOD = 3
        var SYNC_ADDRESS = 4
        var MAX_BRIGHTNESS_FACTOR = 5
        var MIN_BRIGHTNESS_FACTOR = 6
    }
}
