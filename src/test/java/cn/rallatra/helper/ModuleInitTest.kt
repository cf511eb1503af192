/*
 * Builds all three modules on one HostPage, each with its own callback, and checks the first event
 * each answers init with: init for PakModule and SmartHomeModule, sent for BleModule. Each wait
 * must pass before the next module is created.
 */
package cn.rallatra.helper

import android.app.Activity
import cn.rallatra.helper.gw.uni.SmartHomeModule
import cn.rallatra.helper.stubs.HostPage
import cn.rallatra.helper.stubs.JsCallback
import cn.rallatra.helper.uni.BleModule
import cn.rallatra.helper.uni.PakModule
import com.alibaba.fastjson.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModuleInitTest {
    @Test
    fun eachModuleAnswersInitWithItsFirstEvent() {
        val page = HostPage(Robolectric.buildActivity(Activity::class.java).setup().get())
        val pak = JsCallback("pak")
        page.module(PakModule()).init(JSONObject().fluentPut("port", 41000), pak)
        pak.await("init")
        val ble = JsCallback("ble")
        page.module(BleModule()).init(JSONObject(), ble)
        ble.await("sent")
        val smartHome = JsCallback("smartHome")
        page.module(SmartHomeModule()).init(JSONObject(), smartHome)
        smartHome.await("init")
    }
}
