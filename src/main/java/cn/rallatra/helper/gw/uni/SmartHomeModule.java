/*
 * Exposes gateway control to uni-app JavaScript as a module whose methods wrap a GwHelper. init
 * must run first because it creates the helper that scanGateway, connect, disconnect and
 * sendCommand dereference. Each result goes back as a JSONObject with an "event" value and, where
 * needed, "data" or "msg". Callbacks are invoked with invokeAndKeepAlive, so one JS callback can
 * receive many events. The pad listener registered by connect forwards notifications to whatever
 * callback onPadNotify saved last.
 */
package cn.rallatra.helper.gw.uni;

import android.util.Log;

import cn.rallatra.helper.gw.GwHelper;
import cn.rallatra.helper.gw.service.TcpService;
import cn.rallatra.helper.uni.enums.Event;
import cn.rallatra.helper.util.GsonUtil;
import cn.rallatra.helper.util.HexUtil;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SmartHomeModule extends UniModule {
    private final String TAG = SmartHomeModule.class.getName();
    /**
     * Null until init runs; calling any other gateway method first throws NullPointerException.
     */
    private GwHelper gwHelper;
    /**
     * Written by onPadNotify and read by the pad listener registered in connect, which may run
     * later on another thread.
     */
    private UniJSCallback padNotifyCallback;
    private Map<String, UniJSCallback> callbackMap = new HashMap<>();

    /**
     * 初始化SDK，需要在使用其它API之前调用
     *
     * @param options  // 未使用
     * @param callback // 1. 回调"初始化成功"
     */
    @UniJSMethod(uiThread = false)
    public void init(JSONObject options, UniJSCallback callback) {
        Log.v(TAG, "init:" + GsonUtil.Companion.toJson(options));
        // 实例化Gateway sdk
        gwHelper = new GwHelper();
        JSONObject data = new JSONObject();
        data.put("event", Event.INIT.getValue());
        Log.v(TAG, "callback:" + GsonUtil.Companion.toJson(data));
        // Keeping the callback alive lets uni-app invoke the same JS function again for later
        // events.
        callback.invokeAndKeepAlive(data);
    }

    /**
     * 搜索网关设备
     *
     * @param options  // 未使用，组播IP和端口使用默认值
     * @param callback // 1. 回调发现设备事件
     */
    @UniJSMethod(uiThread = false)
    public void scanGateway(JSONObject options, UniJSCallback callback) {
        Log.v(TAG, "scanGateway:" + options);
        // The options are ignored; the multicast fields declared below are always used, and every
        // gateway found triggers a separate FOUND event on the same callback.
        gwHelper.startSearch(multicastIP, multicastPort, receiveMulticastPort, new GwHelper.ScanListener() {
            @Override
            public void onFound(JSONObject gateway) {
                JSONObject data = new JSONObject();
                data.put("event", Event.FOUND.getValue());
                data.put("data", gateway);
                Log.v(TAG, "callback:" + GsonUtil.Companion.toJson(data));
                callback.invokeAndKeepAlive(data);
            }
        });
    }

    /**
     * 连接网关，用于获取连接网关的结果等跟网关相关的回调，断开后自动重连
     *
     * @param options  // 1. 网关IP (string)
     *                 // 2. 端口 (number)
     * @param callback // 1. 回调连接成功 (事件)
     *                 // 2. 回调连接失败 (事件)
     */
    @UniJSMethod(uiThread = false)
    public void connect(JSONObject options, UniJSCallback callback) {
        Log.v(TAG, "connect:" + options);
        String ip = options.getString("ip");
        // getInteger returns an Integer, so a missing "port" unboxes null and throws
        // NullPointerException before any connection is attempted.
        int port = options.getInteger("port");
        gwHelper.connectTcp(ip, port, new TcpService.ConnectListener() {
            @Override
            public void onConnected() {
                Log.d(TAG, "onConnected");
                JSONObject data = new JSONObject();
                data.put("event", Event.CONNECTED.getValue());
                callback.invokeAndKeepAlive(data);
            }

            @Override
            public void onConnectFailed(String errorMsg) {
                Log.d(TAG, "onConnectFailed:" + errorMsg);
                JSONObject data = new JSONObject();
                data.put("event", Event.ERROR.getValue());
                data.put("msg", errorMsg);
                callback.invokeAndKeepAlive(data);
            }

            @Override
            public void onDisconnected() {
                // Reconnects without limit: after every disconnect it waits 2 s and calls connect
                // again with the same options and callback. This registers fresh listeners each
                // time, so the JS callback keeps receiving events.
                Log.d(TAG, "onDisconnected reconnecting");
                // 重连逻辑
                try {
                    // The sleep blocks whichever thread delivered the disconnect; an interrupt
                    // here ends the reconnect loop, and it is only logged.
                    Thread.sleep(2000);
                    connect(options, callback);
                } catch (InterruptedException e) {
                    Log.e(TAG, "InterruptedException " + e.getMessage());
                }
            }
        }, new GwHelper.PadListener() {
            @Override
            public void onPadNotify(int cmd, JSONObject payload) {
                Log.d(TAG, "onPadNotify:" + payload);
                JSONObject data = new JSONObject();
                data.put("cmd", cmd);
                data.put("data", payload);
                // Notifications that arrive before onPadNotify has registered a callback are
                // dropped.
                if (padNotifyCallback != null) {
                    padNotifyCallback.invokeAndKeepAlive(data);
                }
            }
        });
    }

    /**
     * These are initialised when the object is built, before any method runs, even though they are
     * declared after connect.
     */
    private String multicastIP = "224.0.0.1";
    private int multicastPort = 7979;
    private int receiveMulticastPort = 17979;

    /**
     * 添加pad侧通知监听器。每次调用都会覆盖之前保存的回调。
     *
     * @param options    //              1. 只需要传callback参数即可
     * @param onCallback //              1. 回调接收到数据 (事件)
     */
    @UniJSMethod(uiThread = false)
    public void onPadNotify(JSONObject options, UniJSCallback onCallback) {
        Log.v(TAG, "onPadNotify:" + GsonUtil.Companion.toJson(options));
        // Replaces any earlier callback, so only the most recent JS caller receives pad
        // notifications.
        this.padNotifyCallback = onCallback;
        JSONObject data = new JSONObject();
        data.put("event", Event.INIT.getValue());
        Log.v(TAG, "callback:" + GsonUtil.Companion.toJson(data));
        // The INIT event confirms the registration straight away, before any notification arrives.
        onCallback.invokeAndKeepAlive(data);
    }

    /**
     * 断开连接网关，断开后请移除监听器。
     *
     * @param options  // 1. 网关IP (string)
     *                 // 2. 端口 (number)
     * @param callback // 1. 回调断开结果 (事件)
     */
    @UniJSMethod(uiThread = false)
    public void disconnect(JSONObject options, UniJSCallback callback) {
        Log.v(TAG, "disconnect:" + options);
        String ip = options.getString("ip");
        // As in connect, a missing "port" throws NullPointerException when it is unboxed.
        int port = options.getInteger("port");
        gwHelper.disconnectTcp(ip, port, new TcpService.DisconnectListener() {
            @Override
            public void onDisconnected() {
                Log.d(TAG, "onDisconnected");
                JSONObject data = new JSONObject();
                data.put("event", Event.DIS_CONNECTED.getValue());
                callback.invokeAndKeepAlive(data);
            }

            @Override
            public void onDisconnectFail(String errorMsg) {
                Log.d(TAG, "onDisconnectFail:" + errorMsg);
                JSONObject data = new JSONObject();
                data.put("event", Event.ERROR.getValue());
                data.put("msg", errorMsg);
                callback.invokeAndKeepAlive(data);
            }
        });
    }

    /**
     * 发送数据
     *
     * @param options  // 1. 网关IP (string)
     *                 // 2. 端口 (number)
     *                 // 3. 命令CMD (number)
     *                 // 4. 命令body (json string)
     * @param callback // 1. 回调发送数据已发送 (事件)
     */
    @UniJSMethod(uiThread = false)
    public void sendCommand(JSONObject options, UniJSCallback callback) {
        Log.v(TAG, "sendCommand:" + options);
        String ip = options.getString("ip");
        int port = options.getInteger("port");
        int cmd = options.getInteger("cmd");
        String bodyString = options.getString("body");
        // fastjson returns null for null or empty text, so body can be null here.
        JSONObject body = JSONObject.parseObject(bodyString);
        Log.d(TAG, "json：" + body);
        byte[] bodyData = new byte[0];
        // The guard keeps a missing or blank body from reaching body.toJSONString(), so such
        // commands carry a zero-length payload. Otherwise the parsed JSON is serialised again, and
        // the bytes sent can differ in spacing from bodyString.
        if (bodyString != null && !bodyString.trim().isEmpty()) {
            bodyData = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        }
        Log.d(TAG, "bodyData：" + HexUtil.Companion.byteArray2HexStr(bodyData, true));
        // The SENT event carries the payload the helper returns for this command, not the bytes
        // that were sent.
        gwHelper.sendCommand(ip, port, cmd, bodyData, new GwHelper.CommandListener() {
            @Override
            public void onCommand(JSONObject payload) {
                Log.d(TAG, "onCommand:" + payload.toJSONString());
                JSONObject data = new JSONObject();
                data.put("event", Event.SENT.getValue());
                data.put("data", payload);
                callback.invokeAndKeepAlive(data);
            }
        });
    }
}
