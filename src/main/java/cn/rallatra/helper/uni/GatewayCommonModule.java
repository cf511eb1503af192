package cn.rallatra.helper.uni;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Gateway operations a module exposes to JS. Results arrive as events on the callback, and a scan
 * may report several gateways on the same callback.
 */
public interface GatewayCommonModule {
    /**
     * 发现网络中的网关，返还所有的扫描结果
     *
     * @param options  // 1. 无 (string)
     * @param callback // 1. 回调扫描结果 (事件)
     */
    void scanGateway(JSONObject options, UniJSCallback callback);

    /**
     * 连接网关，用于获取连接网关的结果等跟网关相关的回调
     *
     * @param options  // 1. 网关IP (string)
     *                 // 2. 端口 (number)
     * @param callback // 1. 回调连接成功 (事件)
     */
    void connectGateway(JSONObject options, UniJSCallback callback);

    /**
     * 断开连接网关
     *
     * @param options  // 1. 网关IP (string)
     *                 // 2. 端口 (number)
     * @param callback // 1. 回调断开连接 (事件)
     */
    void disconnectGateway(JSONObject options, UniJSCallback callback);
}
