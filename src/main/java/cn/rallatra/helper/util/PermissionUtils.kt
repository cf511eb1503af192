/*
 * Checks and requests Android runtime permissions and hands each result to a callback keyed by
 * request code. requestPermissions stores the callback before it asks the system. The activity
 * must pass its result into onRequestPermissionsResult, which reports either a full grant or the
 * list of denied permissions. The Permissions object picks the Bluetooth permission sets by SDK
 * level.
 */
package cn.rallatra.helper.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import cn.rallatra.helper.common.RequestCode

class PermissionUtils {

    interface PermissionCallback {
        fun onAllPermissionsGranted()
        fun onPermissionsDenied(deniedPermissions: List<String>)
    }

    companion object {
        /**
         * Maps each request code to its pending callback; registering the same code again replaces
         * the earlier callback.
         */
        private val callbackMap = mutableMapOf<Int, PermissionCallback>()

        fun hasPermissions(context: Context, permissions: Array<String>): Boolean {
            // True only if every listed permission is granted; an empty array gives true.
            return permissions.all {
                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            }
        }


        fun requestPermissions(
            activity: Activity,
            requestCode: Int,
            permissions: Array<String>,
            callback: PermissionCallback
        ) {
            // The callback is stored first, so it is already in place when the system delivers the
            // result.
            callbackMap[requestCode] = callback
            ActivityCompat.requestPermissions(activity, permissions, requestCode)
        }

        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            // Results with no registered callback are ignored. The callback is removed before it
            // runs, so each request is answered at most once and a request it makes again stays.
            val callback = callbackMap.remove(requestCode) ?: return

            val deniedPermissions = mutableListOf<String>()
            // grantResults is read at the same index as permissions; an empty permissions array
            // leaves the list empty, so onAllPermissionsGranted runs.
            for ((index, permission) in permissions.withIndex()) {
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permission)
                }
            }

            if (deniedPermissions.isEmpty()) {
                callback.onAllPermissionsGranted()
            } else {
                callback.onPermissionsDenied(deniedPermissions)
            }
        }

        /**
         * True only when every permission in both SDK-dependent Bluetooth sets is held.
         */
        fun hasBluetoothPermissions(context: Context) = hasPermissions(context, Permissions.BLUETOOTH + Permissions.BLUETOOTH_12)
        /**
         * Always uses request code RequestCode.BLUETOOTH, so two overlapping Bluetooth requests
         * share one callback slot.
         */
        fun requestBluetoothPermissions(activity: Activity, callback: PermissionCallback) = requestPermissions(activity,
            RequestCode.BLUETOOTH, Permissions.BLUETOOTH + Permissions.BLUETOOTH_12, callback)


        object Permissions {
            // Above API 30 this set holds only fine location, and scan, connect and advertise come
            // from BLUETOOTH_12; on older releases BLUETOOTH_12 is empty and the legacy Bluetooth
            // permissions are used instead.
            val BLUETOOTH = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION
            ) else arrayOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            val BLUETOOTH_12 =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADVERTISE
                ) else arrayOf()
            val CAMERA = arrayOf(Manifest.permission.CAMERA)
            val LOCATION = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        }
    }
}
