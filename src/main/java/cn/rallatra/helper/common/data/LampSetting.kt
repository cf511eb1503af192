/*
 * Holds lamp configuration as nullable raw bytes and byte arrays, with no parsing or checks; every
 * field stays null until something assigns it.
 */
package cn.rallatra.helper.common.data

class LampSetting(){

	var lightSensorControlMode:Byte? = null
	var delayMode:Byte? = null
	var firstDelayValue:Byte? = null
	var secondDelayValue:Byte? = null
	var brightState:Byte? = null
	var brightness:Byte? = null
	var colorTempRelative:Byte? = null
	var colorTemperature:Byte? = null
	var brightChangeTime:Byte? = null
	var brightChangeReverseTime:Byte? = null
	var colorTempChangeTime:Byte? = null
	var colorTempChangeReverseTime:Byte? = null
	var sleepState:Byte? = null

	/**
	 * PWM and dimming-curve fields; the arrays have no fixed length here.
	 */
	var pwmMode:Byte? = null
	var pwmFrequency:ByteArray? = null
	var pwmParam:ByteArray? = null
	var adjustCurve:Byte? = null
	var adjustParam:ByteArray? = null
	var neighborGroupSwitch:Byte? = null
	var neighborGroupLength:Byte? = null
	var neighborGroupLengthValue:Byte? = null
	var neighborGroupParam:ByteArray? = null

	/**
	 * Scene, safe-mode and power-on fields, likewise stored as raw bytes.
	 */
	var currentSceneNo:Byte? = null
	var currentSceneParam:ByteArray? = null
	var safeModeSwitch:Byte? = null
	var powerOnMode:Byte? = null
	var controlMode:Byte? = null
}
