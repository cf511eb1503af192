/*
 * Stand-in for the uni-app host's page (the runtime is served by no registry): it hands each module
 * the page's instance, as the runtime does before any JS call, and gives JS callbacks that print
 * and keep every event they receive.
 */
package cn.rallatra.helper.stubs

import android.app.Activity
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class HostPage(activity: Activity) {
    private val instance = UniSDKInstance(activity)

    fun <T : UniModule> module(module: T): T = module.apply {
        mUniSDKInstance = instance
        mWXSDKInstance = instance
    }
}

/** A JS function handed to a module method; name labels what it prints. */
class JsCallback(private val name: String) : UniJSCallback {
    private val events = LinkedBlockingQueue<JSONObject>()

    /**
     * Unlike the runtime, which drops a callback after invoke, invoke here keeps it and records
     * later events.
     */
    override fun invoke(data: Any?) = invokeAndKeepAlive(data)

    override fun invokeAndKeepAlive(data: Any?) {
        println("$name <- $data")
        // Data that is not a JSONObject throws here.
        events.add(data as JSONObject)
    }

    /** The next event named [event], skipping others; fails after [millis] without one. */
    fun await(event: String, millis: Long = 5000): JSONObject = awaitWhere(millis) { it["event"] == event }

    fun awaitWhere(millis: Long = 5000, match: (JSONObject) -> Boolean): JSONObject {
        val end = System.currentTimeMillis() + millis
        while (true) {
            val next = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                ?: throw AssertionError("$name: no matching event within $millis ms")
            if (match(next)) return next
        }
    }

    /** Whether an event named [event] arrives within [millis]. */
    fun receives(event: String, millis: Long = 500): Boolean =
        runCatching { await(event, millis) }.isSuccess
}
