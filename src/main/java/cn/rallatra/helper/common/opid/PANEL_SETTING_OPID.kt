/*
 * Defines numbered panel-setting operation identifiers, from 0 to 7, as mutable companion fields
 * read without an instance.
 */
package cn.rallatra.helper.common.opid

/**
 * 面板设置OPID集合，根据不同的项目重新定义
 */
class PANEL_SETTING_OPID {
    companion object{
        var ALL =0
        var MESSAGE_MODE =1
        var CONTROL_MODE =2
        var CONTROL_ADDRESS =3
        var KEY_VALUE =4
        var FUNCTION_KEY =5
        var BRIGHTNESS_MODE =6
        var CHANNEL_MONITOR =7
    }
}
