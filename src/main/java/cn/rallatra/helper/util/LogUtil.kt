package cn.rallatra.helper.util

import android.util.Log

object LogUtil {
    var isLogEnabled = true
        get() = field
        set(value) {
            field = value
        }

    private fun getTag(): String {
        val stackTraceElements = Thread.currentThread().stackTrace
        val stackTraceElements1 = Exception().stackTrace;
        // Index 2 is the caller of debug, info or error; a call from any other depth tags the
        // wrong frame.
        val sourceFileName: String = stackTraceElements1[2].fileName
        val methodName: String = stackTraceElements1[2].methodName
        val lineNumber: Int = stackTraceElements1[2].lineNumber
        // Throws if the file name has no dot, or if the frame has no file name.
        val name = sourceFileName.substring(0, sourceFileName.lastIndexOf("."))
        val tag = "$name-$lineNumber"
        return tag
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
