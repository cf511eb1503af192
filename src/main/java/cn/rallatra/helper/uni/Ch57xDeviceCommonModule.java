package cn.rallatra.helper.uni;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Operations shared by the device modules. The result is delivered through the callback.
 */
public interface Ch57xDeviceCommonModule {
    /**
     * 重置设备
     *
     * @param options  // 1. 无 (string)
     * @param callback // 1. 回调结果 (事件)
     */
    void reset(JSONObject options, UniJSCallback callback);
}
