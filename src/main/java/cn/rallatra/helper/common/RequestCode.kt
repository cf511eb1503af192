/*
 * Distinct integer request codes, 1000 through 1003, named Bluetooth, Bluetooth off, camera and
 * location.
 */
package cn.rallatra.helper.common

class RequestCode {

    companion object {
        const val BLUETOOTH: Int = 1000

        const val BLUETOOTH_OFF: Int = 1001

        const val CAMERA: Int = 1002

        const val LOCATION: Int = 1003
    }
}
