package cn.rallatra.helper.uni

import android.Manifest
import android.app.Activity
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import cn.rallatra.helper.gateway.GatewayHelper
import cn.rallatra.helper.stubs.Ch57xStandIn
import cn.rallatra.helper.stubs.GatewayStandIn
import cn.rallatra.helper.stubs.HostPage
import cn.rallatra.helper.stubs.JsCallback
import cn.rallatra.helper.stubs.MeshDevice
import cn.rallatra.helper.util.HexUtil
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PakModuleGatewayTest {
    private lateinit var activity: Activity
    private lateinit var pak: PakModule
    private lateinit var events: JsCallback
    /**
     * Built per test instance; it binds control port 3001 with reuseAddress, and tearDown closes
     * it so the next test can bind again.
     */
    private val gateway = GatewayStandIn("AA-BB-CC-00-00-01", "GW-1", Ch57xStandIn(byteArrayOf(1, 0, 0, 0, 0),
        byteArrayOf(1), HexUtil.str2HexArray("0101C00000000000010C000320"),
        listOf(MeshDevice(HexUtil.str2HexArray("112233445501"), 0x01, byteArrayOf(2, 0, 1, 0, 0), 1, 0x0001, 2))))
    /**
     * Shared by connectGateway and disconnectGateway.
     */
    private val address = JSONObject().fluentPut("address", "127.0.0.1").fluentPut("port", 3001)

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        events = JsCallback("init")
        pak = HostPage(activity).module(PakModule())
        // events collects the connection events that connect() and the disconnect test assert on.
        pak.init(JSONObject().fluentPut("port", 43000), events)
    }

    @After
    fun tearDown() = gateway.close()

    private fun connect() {
        val connect = JsCallback("connect")
        pak.connectGateway(address, connect)
        connect.await("connected")
        assertEquals("GATEWAY", events.await("connection")["data"])
    }

    @Test
    fun scanReportsTheGatewaysAnswerAndWhatDnsSdResolves() {
        val scan = JsCallback("scan")
        pak.scanGateway(JSONObject(), scan)
        // This "data" is an object rather than a JSON string, so it is converted with toJSON.
        val found = JSON.toJSON(scan.await("found")["data"]) as JSONObject
        assertEquals("GW-1", found.getString("deviceId"))
        val nsd = shadowOf(activity.getSystemService(NsdManager::class.java))
        val service = NsdServiceInfo().apply { serviceName = "gw2"; serviceType = "_lsw._tcp." }
        // Plays the NsdManager's part: the scan must have registered discovery listeners for
        // "_lsw._tcp." (the !! fails otherwise), and each is told a service was found.
        nsd.getDiscoveryListeners("_lsw._tcp.")!!.forEach { it.onServiceFound(service) }
        val resolved = NsdServiceInfo().apply { serviceName = "gw2"; host = InetAddress.getByName("127.0.0.2"); port = 3001 }
        nsd.getResolveListeners(service)!!.forEach { it.onServiceResolved(resolved) }
        assertEquals(3001, (JSON.toJSON(scan.await("found")["data"]) as JSONObject).getIntValue("port"))
    }

    @Test
    fun searchAndCommandsGoThroughTheConnectedGateway() {
        connect()
        val search = JsCallback("search")
        pak.startSearch(JSONObject().fluentPut("area", 1).fluentPut("group", 2).fluentPut("no", 0), search)
        assertEquals("11-22-33-44-55-01", JSON.parseObject(search.await("found").getString("data")).getString("mac"))
        val command = JsCallback("command")
        pak.sendCommand(JSONObject().fluentPut("command", "00000000000000 80 01 0101 0001 0001 4C 13 64"), command)
        assertEquals(0, command.await("sent")["data"])
        assertEquals("64", command.await("data")["data"])
    }

    @Test
    fun requestPermissionAsksForNetworkStateUntilItIsGranted() {
        var owned = 0
        val listener = object : GatewayHelper.PermissionsListener {
            override fun onPermissionOwned() {
                owned++
            }
            override fun onPermissionSuccess() {}
            override fun onPermissionFail() {}
        }
        GatewayHelper.requestPermission(listener)
        // Without the permission the first call requests only CHANGE_NETWORK_STATE and does not
        // report it owned.
        assertEquals(Manifest.permission.CHANGE_NETWORK_STATE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertEquals(0, owned)
        shadowOf(activity.application).grantPermissions(Manifest.permission.CHANGE_NETWORK_STATE)
        GatewayHelper.requestPermission(listener)
        // Once granted, the second call reports it owned exactly once.
        assertEquals(1, owned)
    }

    @Test
    fun aGatewayAddressThatCantBeSentToFailsWithoutCrashingTheApp() {
        val crashes = LinkedBlockingQueue<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Catches uncaught exceptions from any thread for one second, then the finally block
        // restores the previous handler.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            // The address has no port.
            pak.connectGateway(JSONObject().fluentPut("address", "127.0.0.1"), JsCallback("connect"))
            assertNull(crashes.poll(1, TimeUnit.SECONDS))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun disconnectEndsTheGatewayConnection() {
        connect()
        val disconnect = JsCallback("disconnect")
        pak.disconnectGateway(address, disconnect)
        disconnect.await("disconnected")
        // After "disconnected" the module reports no connection.
        assertEquals("NONE", events.await("connection")["data"])
    }
}
