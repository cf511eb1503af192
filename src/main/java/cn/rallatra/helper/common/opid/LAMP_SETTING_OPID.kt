/*
 * Defines lamp setting opid numbers in two scopes: PWM, brightness-time and neighbor-group values
 * are instance properties, reachable only through a LAMP_SETTING_OPID instance, while scene,
 * brightness and mode values sit in the companion and read like statics. The two scopes' ranges do
 * not overlap, and every value is a var that any caller can reassign.
 */
package cn.rallatra.helper.common.opid

class LAMP_SETTING_OPID {
    var PWM_PARAM = 0
    var PWM_HZ = 1
    var PWM_MODE = 2
    var RESERVED = 3
    /**
     * CURVE jumps to 8, leaving 4 to 7 unassigned in the PWM group.
     */
    var CURVE = 8

    var BRIGHTNESS_PARAM = 0x20
    var BRIGHTNESS_TIME = 0x21
    var BRIGHTNESS_TIME_REVERSE = 0x22
    var COLOR_TEMP_TIME = 0x23
    var COLOR_TEMP_TIME_REVERSE = 0x24

    var NEIGHBOR_GROUP_LIST = 0x30
    var ADD_NEIGHBOR_GROUP_ADDRESS = 0x31
    var DELETE_NEIGHBOR_GROUP_ADDRESS = 0x32
    var CLEAR_NEIGHBOR_GROUP_ADDRESS = 0x33
    var NEIGHBOR_GROUP_SWITCH = 0x34
    var NEIGHBOR_GROUP_LIST_LENGTH = 0x35

    companion object {
        /**
         * Companion values run 0x10 to 0x1F without gaps, plus 0x40 below.
         */
        var SCENE = 0x10
        var SCENE_NO = 0x11
        var CTRL_MODE = 0x12
        var HI_BRIGHTNESS = 0x13
        var LO_BRIGHTNESS = 0x14
        var COLOR_TEMP = 0x15
        var DELAY_MODE = 0x16
        var DELAY_MODE_I = 0x17
        var DELAY_MODE_II = 0x18
        var ALS_CTRL_MODE = 0x19
        var SCENE_WRITE_BACK = 0x1A
        var SCENE_READ_OUT = 0x1B
        var FLASH_COUNT = 0x1C
        var BREATH_COUNT = 0x1D
        var POWER_ON_MODE = 0x1E
        var SAFE_MODE = 0x1F
        var BRIGHTNESS_AND_COLOR_TEMP = 0x40
    }
}
