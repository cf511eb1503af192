/*
 * Writes Android log lines tagged with the calling file and line and prefixed with the thread id,
 * unless isLogEnabled is false.
 */
package cn.rallatra.helper.util

import android.util.Log

object LogUtil {
    var isLogEnabled = true

    private fun getTag(): String {
        val stackTraceElements = Exception().stackTrace
        val sourceFileName: String = stackTraceElements[2].fileName
        val lineNumber: Int = stackTraceElements[2].lineNumber
        val name = sourceFileName.substring(0, sourceFileName.lastIndexOf("."))
        return "$name-$lineNumber"
    }

    fun debug(message: String) {
        if (isLogEnabled) {
            Log.d(getTag(), "[${Thread.currentThread().id}]" + message)
        }
    }

    fun info(message: String) {
        if (isLogEnabled) {
            Log.i(getTag(), "[${Thread.currentThread().id}]" + message)
        }
    }

    fun error(message: String) {
        if (isLogEnabled) {
            Log.e(getTag(), "[${Thread.currentThread().id}]" + message)
        }
    }
}
