/*
 * Gives uni-app JavaScript control over Bluetooth LE through a BleHelper: switching the radio on
 * or off, scanning for devices, and sending manufacturer-data advertisements. init must run first
 * because it creates the helper from the host Activity, and every other method dereferences it.
 * Results go back as JSONObjects whose "event" is the plain string "sent", "error" or "found".
 * Callbacks use invokeAndKeepAlive so that a scan can report many devices to one callback.
 * Permission results from the host are forwarded to PermissionUtils.
 */
package cn.rallatra.helper.uni;

import android.app.Activity;
import android.util.Log;

import cn.rallatra.helper.ble.BleHelper;
import cn.rallatra.helper.util.GsonUtil;
import cn.rallatra.helper.util.HexUtil;
import cn.rallatra.helper.util.PermissionUtils;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class BleModule extends UniModule {
    private final String TAG = BleModule.class.getName();
    /**
     * Null until init runs.
     */
    private BleHelper bleHelper;

    /**
     * 初始化SDK，需要在使用其它API之前调用
     *
     * @param options  //              1. 只需要传callback参数即可
     * @param callback //              1. 回调"初始化成功"
     */
    @UniJSMethod(uiThread = false)
    public void init(JSONObject options, UniJSCallback callback) {
        // The cast throws ClassCastException if the uni-app instance's context is not an Activity.
        bleHelper = new BleHelper((Activity) mWXSDKInstance.getContext());
        JSONObject data = new JSONObject();
        // init reports success with the same "sent" event as the other calls, not a separate init
        // event.
        data.put("event", "sent");
        Log.v(TAG, "callback:" + GsonUtil.Companion.toJson(data));
        callback.invokeAndKeepAlive(data);
    }

    /**
     * 打开蓝牙
     *
     * @param options  //              1. 只需要传callback参数即可
     * @param callback //              1. 回调打开结果
     */
    @UniJSMethod(uiThread = false)
    public void openBluetooth(JSONObject options, UniJSCallback callback) {
        Log.v(TAG, "openBluetooth :" + GsonUtil.Companion.toJson(options));
        // The first lambda handles success and the second handles refusal; each returns null
        // because the callback type it implements expects a return value.
        bleHelper.openBluetooth(() -> {
            Log.v(TAG, "openBluetooth success");
            JSONObject data = new JSONObject();
            data.put("event", "sent");
            callback.invokeAndKeepAlive(data);
            return null;
        }, () -> {
            Log.v(TAG, "openBluetooth fail");
            JSONObject data = new JSONObject();
            data.put("event", "error");
            data.put("msg", "用户拒绝打开蓝牙");
            callback.invokeAndKeepAlive(data);
            return null;
        });
    }

    /**
     * 关闭蓝牙
     *
     * @param options  //              1. 只需要传callback参数即可
     * @param callback //              1. 回调关闭结果
     */
    @UniJSMethod(uiThread = false)
    public void closeBluetooth(JSONObject options, UniJSCallback callback) {
        Log.v(TAG, "closeBluetooth :" + GsonUtil.Companion.toJson(options));
        // Mirrors openBluetooth: a refusal becomes an "error" event with a fixed message.
        bleHelper.closeBluetooth(() -> {
            Log.v(TAG, "closeBluetooth success");
            JSONObject data = new JSONObject();
            data.put("event", "sent");
            callback.invokeAndKeepAlive(data);
            return null;
        }, () -> {
            Log.v(TAG, "closeBluetooth fail");
            JSONObject data = new JSONObject();
            data.put("event", "error");
            data.put("msg", "用户拒绝关闭蓝牙");
            callback.invokeAndKeepAlive(data);
            return null;
        });
    }

    @UniJSMethod(uiThread = false)
    public void startScan(JSONObject options, UniJSCallback callback) {
        Log.v(TAG, "startScan :" + GsonUtil.Companion.toJson(options));
        // Scans with a null first argument. Each device is serialised by Gson into a JSON string,
        // so "data" holds a string rather than a nested object.
        bleHelper.startScan(null, device -> {
            Log.v(TAG, "DeviceScanCallback:" + device);
            JSONObject data = new JSONObject();
            data.put("event", "found");
            data.put("data", GsonUtil.Companion.toJson(device));
            Log.v(TAG, "startScan callback:" + GsonUtil.Companion.toJson(data));
            callback.invokeAndKeepAlive(data);
        });
    }

    @UniJSMethod(uiThread = false)
    public void stopScan(JSONObject options, UniJSCallback callback) {
        Log.v(TAG, "stopScan :" + GsonUtil.Companion.toJson(options));
        // Reports "sent" as soon as stopScan returns, with no confirmation from the helper.
        bleHelper.stopScan();
        JSONObject data = new JSONObject();
        data.put("event", "sent");
        Log.v(TAG, "callback:" + GsonUtil.Companion.toJson(data));
        callback.invokeAndKeepAlive(data);
    }

    @UniJSMethod(uiThread = false)
    public void startAdvertising(JSONObject options, UniJSCallback callback) {
        Log.v(TAG, "startAdvertising :" + GsonUtil.Companion.toJson(options));
        String dataHex = options.getString("data");
        // The timeout arrives in seconds and is converted to milliseconds, so 5 becomes 5000. A
        // missing "timeout" unboxes null and throws NullPointerException.
        int timeout = options.getInteger("timeout") * 1000;
        // 制造商Id
        String manufacturerId = options.getString("manufacturerId");
        // manufacturerId is passed as a hex string and converted to an int by HexUtil.
        int id = HexUtil.Companion.hex2Int(manufacturerId);
        // 发送广播
        bleHelper.sendAdvertise(id, HexUtil.Companion.str2HexArray(dataHex), timeout, new BleHelper.AdvertisingCallback() {
            @Override
            public void onSuccess() {
                JSONObject data = new JSONObject();
                data.put("event", "sent");
                callback.invokeAndKeepAlive(data);
            }

            @Override
            public void onFail(String errorMsg) {
                JSONObject data = new JSONObject();
                data.put("event", "error");
                data.put("msg", errorMsg);
                callback.invokeAndKeepAlive(data);
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void stopAdvertising(JSONObject options, UniJSCallback callback) {
        Log.v(TAG, "stopAdvertising :" + GsonUtil.Companion.toJson(options));
        // As with stopScan, "sent" is reported right away.
        bleHelper.stopAdvertising();
        JSONObject data = new JSONObject();
        data.put("event", "sent");
        Log.v(TAG, "callback:" + GsonUtil.Companion.toJson(data));
        callback.invokeAndKeepAlive(data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.v(TAG, "onRequestPermissionsResult:" + requestCode + permissions + grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to PermissionUtils after the base class has handled it.
        PermissionUtils.Companion.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
