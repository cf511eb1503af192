/*
 * Maps device-type integer values to enum constants, with UNKNOWN as the fallback.
 */
package cn.rallatra.helper.common.enums

enum class DeviceType(val type: Int) {
    UNKNOWN(0x00),
    LAMP(0x01),
    USB_MODULATOR(0x02),
    WIRELESS_PANEL(0x03),
    INDEPENDENT_SENSOR(0x04),
    SIRE_SENSOR(0x05),
    LAMP_RELAY(0x06),
    ELECTRICITY_METER(0x10),
    ;

    companion object {

        fun getDeviceType(value: Int): DeviceType {
            // Linear scan over values(); an unmatched value such as 0x07 yields UNKNOWN rather
            // than null.
            return values().firstOrNull { it.type == value } ?: UNKNOWN
        }

    }
}
