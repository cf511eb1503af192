/*
 * Holds one shared Gson, built once when the companion loads, that formats dates as "yyyy-MM-dd
 * HH:mm:ss" and routes ByteArray through ByteArrayAdapter; fromJson and toJson both go through it.
 */
package cn.rallatra.helper.util

import cn.rallatra.helper.util.gson.ByteArrayAdapter
import com.google.gson.Gson
import com.google.gson.GsonBuilder

class GsonUtil {

    companion object {
        val gsonBuilder: GsonBuilder = GsonBuilder()
        var gson: Gson?

        init {
            gsonBuilder.setDateFormat("yyyy-MM-dd HH:mm:ss")
            gsonBuilder.registerTypeAdapter(ByteArray::class.java, ByteArrayAdapter())
            gson = gsonBuilder.create()
        }


        fun <T> fromJson(json: String, clazz: Class<T>): T {
            return gson!!.fromJson(json, clazz)
        }

        fun <T> toJson(obj: T): String {
            return gson!!.toJson(obj)
        }
    }
}
