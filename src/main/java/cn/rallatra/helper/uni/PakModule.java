/*
 * Bridges uni-app JavaScript calls to a Pak network that is reached either through a USB dongle or
 * through one or more UDP gateways. init must run first: it creates the shared listeners and the
 * DataHandler, builds the gateway and USB helpers, and connects the first dongle already present.
 * Outgoing commands go to the dongle when one is connected, and otherwise to every connected
 * gateway. Replies come back through dataListener, which builds a key from the reply's address,
 * network id, opcode and opid. It then uses that key to find the JS callback that the sending
 * method stored in callbackMap. Link state changes between USB, GATEWAY and NONE are pushed to the
 * callback of the latest init.
 */
package cn.rallatra.helper.uni;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import cn.rallatra.helper.common.CmdParamKt;
import cn.rallatra.helper.common.PasswordUtil;
import cn.rallatra.helper.common.enums.Cmd;
import cn.rallatra.helper.common.enums.ConnectionType;
import cn.rallatra.helper.common.enums.OpCode;
import cn.rallatra.helper.common.listener.DataListener;
import cn.rallatra.helper.gateway.GatewayHelper;
import cn.rallatra.helper.gateway.bean.Gateway;
import cn.rallatra.helper.uni.enums.Event;
import cn.rallatra.helper.usb.pak.CmdBuilder;
import cn.rallatra.helper.usb.pak.DataHandler;
import cn.rallatra.helper.usb.pak.UsbHelper;
import cn.rallatra.helper.usb.pak.bean.ch57x.CH57xDevice;
import cn.rallatra.helper.usb.pak.bean.ch57x.data.NetworkReceiveData;
import cn.rallatra.helper.usb.pak.bean.ch57x.data.NetworkSendData;
import cn.rallatra.helper.usb.pak.bean.pak.PakDevice;
import cn.rallatra.helper.usb.pak.listener.CH57xDeviceListener;
import cn.rallatra.helper.usb.pak.listener.NetworkReceiveDataListener;
import cn.rallatra.helper.util.GsonUtil;
import cn.rallatra.helper.util.HexUtil;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PakModule extends CommonModule implements GatewayCommonModule,
    Ch57xDeviceCommonModule {

  private final String TAG = PakModule.class.getName();
  private GatewayHelper gatewayHelper;
  private UsbHelper usbHelper;
  private DataHandler dataHandler;
  private CH57xDeviceListener ch57xDeviceListener;
  private List<PakDevice> pakDeviceList = new ArrayList<>();
  /**
   * Set by startSearch and cleared by stopSearch; while it is false, device announcements are
   * dropped even if a search callback is still registered.
   */
  private boolean isSearchDevice = false;
  private DataListener dataListener;
  /**
   * Non-null only while a dongle is connected; whenever it is set, every send goes to the dongle
   * and the gateways are skipped.
   */
  private CH57xDevice connectedDevice = null;
  /**
   * Filled by onConnected and emptied by onDisconnected; when there is no dongle, each command is
   * sent once to every gateway in this set.
   */
  private Set<Gateway> connectedGatewayList = new LinkedHashSet<>();
  private ConnectionListener connectionListener;
  /**
   * The callback of the latest init, which receives the connection events.
   */
  private UniJSCallback connectionCallback;
  /**
   * Maps a key from getOpCodeKey to the JS callback waiting for that reply; a later send with the
   * same key replaces the earlier callback, and entries are never removed, so a key keeps
   * receiving matching replies.
   */
  private Map<String, UniJSCallback> callbackMap = new HashMap<>();
  /**
   * Only the most recent sendCommand or setPassword callback receives SENT acknowledgements.
   * Earlier callers stop getting them once a new command is sent.
   */
  private UniJSCallback commandCallback;
  /**
   * callbackMap key of the callback waiting for a dongle query's answer.
   */
  private static final String DONGLE_KEY = "Dongle";

  /**
   * 初始化
   *
   * @param options 参数，包含port属性
   */
  @UniJSMethod(uiThread = false)
  public void init(JSONObject options, UniJSCallback callback) {

    Log.v(TAG, "init:" + GsonUtil.Companion.toJson(options));

    // The listeners are created once, on the first init. Connection events go to the callback of
    // the latest init.
    connectionCallback = callback;
    if (connectionListener == null) {
      connectionListener = new ConnectionListener() {
        @Override
        public void onChange(ConnectionType connectionType) {
          JSONObject data = new JSONObject();
          data.put("event", Event.CONNECTION.getValue());
          data.put("data", connectionType.getType());
          Log.v(TAG, "callback:" + GsonUtil.Companion.toJson(data));
          // The listener reads the field when the event fires, not when it is created, so a later
          // init redirects these events without building a new listener.
          connectionCallback.invokeAndKeepAlive(data);
        }
      };
    }

    if (dataListener == null) {
      dataListener = new DataListener() {
        @Override
        public void onCmdResp(Integer returnCode) {

          Log.v(TAG, "onCmdResp:" + returnCode);
          JSONObject data = new JSONObject();
          data.put("event", Event.SENT.getValue());
          data.put("data", returnCode);
          // commandCallback stays null until the first sendCommand or setPassword;
          // acknowledgements that arrive before then are only logged.
          if (commandCallback != null) {
            commandCallback.invokeAndKeepAlive(data);
          }
        }

        @Override
        public void onNetworkDataReceive(NetworkReceiveData networkReceiveData) {

          // A packet too short to hold an operate carries no reply to route.
          if (networkReceiveData.getOperate() == null) {
            return;
          }
          PakDevice pakDevice = new PakDevice(networkReceiveData);
          Log.v(TAG,
              "opCode:" + HexUtil.Companion.int2Hex(networkReceiveData.getOperate().getOpCode()) + ","
                  + "mac:" + pakDevice.getMac() + ","
                  + "type:" + pakDevice.getType() + ","
                  + "rssi:" + pakDevice.getRssi() + ","
                  + "publishAddress:" + HexUtil.Companion.byteArray2HexStr(
                  pakDevice.getPublishAddress(), true)
                  + ","
                  + "no:" + pakDevice.getArea() + "-" + pakDevice.getGroup() + "-" + pakDevice.getNo()
                  + ","
                  + "version:" + pakDevice.getVersion());

          // Device announcements go to the callback stored under the key getOpCodeKey returns for
          // the scan opcode, which is fixed whatever the address, network or opid.
          if (OpCode.Companion.isDevice(networkReceiveData.getOperate().getOpCode())) {

            JSONObject data = new JSONObject();
            data.put("event", Event.FOUND.getValue());
            data.put("data", GsonUtil.Companion.toJson(pakDevice));

            String opCodeKey = getOpCodeKey(true, OpCode.OPC_SCAN_DEV_SET.getCode(), -1,
                null, null);
            UniJSCallback cb = callbackMap.get(opCodeKey);

            if (isSearchDevice && cb != null) {
              cb.invokeAndKeepAlive(data);
            }
          } else {
            // A missing opcode or opid becomes -1; an opid of -1 is left out of the key, which
            // matches a sent command that also had no opid.
            int opCode = networkReceiveData.getOperate().getOpCode() == null ? -1
                : networkReceiveData.getOperate().getOpCode();
            int opId = networkReceiveData.getOperate().getOpid() == null ? -1
                : networkReceiveData.getOperate().getOpid();
            // Because incoming is true, the opcode is used as received. The sending side adds one
            // to its opcode, so a command sent with opcode 0x10 is stored under "...-11", and a
            // reply carrying 0x11 from the same address and network finds it.
            String opCodeKey = getOpCodeKey(true, opCode, opId,
                networkReceiveData.getDeviceAddress(), networkReceiveData.getNetworkId());
            UniJSCallback cb = callbackMap.get(opCodeKey);

            Log.v(TAG, "callback key:" + opCodeKey + ",cb:" + cb + ",result:" + HexUtil.Companion
                .byteArray2HexStr(
                    networkReceiveData.getOperate().getParam(), true));

            // A reply with no waiting callback is logged and dropped.
            if (cb != null) {
              JSONObject data = new JSONObject();
              data.put("event", Event.DATA.getValue());
              data.put("data",
                  HexUtil.Companion.byteArray2HexStr(networkReceiveData.getOperate().getParam(),
                      true));
              showToast("callback:" + HexUtil.Companion.byteArray2HexStr(
                  networkReceiveData.getOperate().getParam(), true), Toast.LENGTH_SHORT);
              cb.invokeAndKeepAlive(data);
            }
          }
        }
      };
    }

    // getIntValue yields 0 when "port" is absent.
    int port = options.getIntValue("port");

    // A new DataHandler is made on every init, but the helpers below are built only once, so they
    // keep the handler from the first init.
    this.dataHandler = new DataHandler(this);

    // The port only takes effect on the first init, because the gateway helper is never rebuilt.
    this.initGatewayHelper(port);
    this.initUsbHelper();

    JSONObject data = new JSONObject();
    data.put("event", Event.INIT.getValue());
    Log.v(TAG, "callback:" + GsonUtil.Companion.toJson(data));
    callback.invokeAndKeepAlive(data);
  }

  /**
   * 初始化Gateway模块
   *
   * @param port 端口
   */
  private void initGatewayHelper(int port) {

    if (gatewayHelper != null) {
      return;
    }

    // Requires the uni-app context to be an Activity; the cast throws ClassCastException
    // otherwise.
    gatewayHelper = new GatewayHelper(((Activity) mUniSDKInstance.getContext()));
    gatewayHelper.setDataHandler(this.dataHandler);
    gatewayHelper.initUdpService(port);
  }

  /**
   * 初始化USB模块
   */
  private void initUsbHelper() {

    if (usbHelper != null) {
      return;
    }

    usbHelper = new UsbHelper(this.mUniSDKInstance.getContext());
    usbHelper.setDataHandler(this.dataHandler);

    ch57xDeviceListener = new CH57xDeviceListener() {
      @Override
      public void onDeviceAttached(CH57xDevice ch57xDevice) {
        Log.v(TAG, "Dongle attached");

        connectCh57Device(ch57xDevice);
      }

      @Override
      public void onDeviceDetached(CH57xDevice ch57xDevice) {
        Log.v(TAG, "Dongle detached");

        // Only the connected dongle's detach changes the link; another dongle's detach is ignored.
        if (connectedDevice != null && !connectedDevice.equals(ch57xDevice)) {
          return;
        }
        if (connectedDevice != null) {
          usbHelper.disconnect(connectedDevice);
        }

        connectedDevice = null;

        // After the dongle is lost, the state falls back to GATEWAY if any gateway is still
        // connected, and to NONE otherwise.
        if (!connectedGatewayList.isEmpty()) {
          connectionListener.onChange(ConnectionType.GATEWAY);
        } else {
          connectionListener.onChange(ConnectionType.NONE);
        }
      }

      @Override
      public void onDevicePermission(CH57xDevice ch57xDevice, boolean granted) {
        // A denied permission leaves the dongle unconnected and reports nothing.
        if (granted) {
          connectCh57Device(ch57xDevice);
        }
      }
    };
    this.usbHelper.registerUsbBroadcast(ch57xDeviceListener);

    List<CH57xDevice> ch57xDeviceList = usbHelper.deviceList();
    Log.v(TAG, "ch57xDeviceList:" + GsonUtil.Companion.toJson(ch57xDeviceList));

    // Only the first dongle already present is connected here.
    if (!ch57xDeviceList.isEmpty()) {
      this.connectCh57Device(ch57xDeviceList.get(0));
    }
  }

  /**
   * 连接USB串口
   */
  private void connectCh57Device(CH57xDevice ch57xDevice) {
    // If connect does not leave the device connected, nothing changes here; a later attach or
    // permission grant calls this method again.
    this.usbHelper.connect(ch57xDevice);

    if (!ch57xDevice.isConnect()) {
      return;
    }

    // A newly connected dongle replaces any earlier one as the send target, and the state is
    // reported as USB even when gateways are also connected.
    this.connectedDevice = ch57xDevice;
    this.connectionListener.onChange(ConnectionType.USB);

    Log.v(TAG, "Dongle connected:" + connectedDevice);

    // 开始读取串口数据
    usbHelper.startReadData(this.connectedDevice, new NetworkReceiveDataListener() {

      @Override
      public void onCH57xDeviceUpdate(CH57xDevice ch57xDevice) {
        // The dongle's fields answer the dongle query waiting under DONGLE_KEY.
        UniJSCallback cb = callbackMap.get(DONGLE_KEY);
        if (cb != null) {
          JSONObject data = new JSONObject();
          data.put("event", Event.DATA.getValue());
          data.put("data", GsonUtil.Companion.toJson(ch57xDevice));
          cb.invokeAndKeepAlive(data);
        }
      }
    });
  }

  /**
   * 扫描网关
   */
  @Override
  @UniJSMethod(uiThread = false)
  public void scanGateway(JSONObject options, UniJSCallback callback) {

    Log.v(TAG, "scanGateway:" + options);

    // gatewayHelper is null until init runs. Each gateway found produces its own FOUND event on
    // this callback, and NOT_FOUND is sent when the helper reports none.
    gatewayHelper.scanGateway(new GatewayHelper.GatewayListener() {
      @Override
      public void onFound(Gateway gateway) {

        Log.v(TAG, "onFound" + gateway);

        JSONObject data = new JSONObject();
        data.put("event", Event.FOUND.getValue());
        data.put("data", gateway);
        callback.invokeAndKeepAlive(data);
      }

      @Override
      public void onNotFound() {

        JSONObject data = new JSONObject();
        data.put("event", Event.NOT_FOUND.getValue());
        callback.invokeAndKeepAlive(data);
      }
    });

  }

  @Override
  @UniJSMethod(uiThread = false)
  public void connectGateway(JSONObject options, UniJSCallback callback) {

    Log.v(TAG, "connectGateway:" + options);

    try {
      String address = options.getString("address");
      int port = options.getIntValue("port");

      // An unresolvable address is reported through the callback as ERROR.
      Gateway gateway = new Gateway(InetAddress.getByName(address), port);
      gatewayHelper.connect(gateway, new GatewayHelper.ConnectListener() {
        @Override
        public void onConnected(Gateway connectedGateway) {

          Log.v(TAG, "onConnected" + connectedGateway);

          // The instance the helper reports is stored, and disconnectGateway later removes it
          // through Gateway equality.
          connectedGatewayList.add(connectedGateway);

          JSONObject data = new JSONObject();
          data.put("event", Event.CONNECTED.getValue());
          data.put("data", connectedGateway);
          callback.invokeAndKeepAlive(data);

          // While a dongle is connected, USB stays the reported state; only without a dongle does
          // a gateway connection change the state to GATEWAY.
          if (connectedDevice == null) {
            connectionListener.onChange(ConnectionType.GATEWAY);
          }
        }

        @Override
        public void onConnectFail(Gateway gateway) {
        }
      });
    } catch (UnknownHostException e) {
      JSONObject data = new JSONObject();
      data.put("event", Event.ERROR.getValue());
      data.put("msg", e.getMessage());
      callback.invokeAndKeepAlive(data);
    }
  }

  @Override
  @UniJSMethod(uiThread = false)
  public void disconnectGateway(JSONObject options, UniJSCallback callback) {

    Log.v(TAG, "disconnectGateway:" + options);

    try {
      String address = options.getString("address");
      int port = options.getIntValue("port");

      Gateway gateway = new Gateway(InetAddress.getByName(address), port);
      gatewayHelper.disconnect(gateway, new GatewayHelper.DisconnectListener() {
        @Override
        public void onDisconnected(Gateway connectedGateway) {
          Log.v(TAG, "onDisconnected" + connectedGateway);

          connectedGatewayList.remove(connectedGateway);

          JSONObject data = new JSONObject();
          data.put("event", Event.DIS_CONNECTED.getValue());
          data.put("data", connectedGateway);
          callback.invokeAndKeepAlive(data);

          // The state changes only when the last gateway goes: it becomes USB if a dongle remains,
          // and NONE otherwise.
          if (connectedGatewayList.isEmpty()) {
            if (connectedDevice != null) {
              connectionListener.onChange(ConnectionType.USB);
            } else {
              connectionListener.onChange(ConnectionType.NONE);
            }
          }
        }

        @Override
        public void onDisconnectFail(Gateway gateway) {
        }
      });
    } catch (UnknownHostException e) {
      JSONObject data = new JSONObject();
      data.put("event", Event.ERROR.getValue());
      data.put("msg", e.getMessage());
      callback.invokeAndKeepAlive(data);
    }
  }

  @Override
  @UniJSMethod(uiThread = false)
  public void startSearch(JSONObject options, UniJSCallback callback) {

    Log.v(TAG, "startSearch:" + options);

    isSearchDevice = true;

    int area = options.getIntValue("area");
    int group = options.getIntValue("group");
    int no = options.getIntValue("no");

    SearchData searchData = buildSearchData(area, group, no);

    // XOR 0x80 flips the top bit of the scan opcode, so a code of 0x05 would go out as 0x85.
    int opCode = OpCode.OPC_SCAN_DEV_SET.getCode() ^ 0x80;
    // The callback is stored under the same fixed scan key that the receive path uses for device
    // announcements.
    String opCodeKey = getOpCodeKey(false, OpCode.OPC_SCAN_DEV_SET.getCode(), -1,
        null, null);

    callbackMap.put(opCodeKey, callback);

    pakDeviceList.clear();

    // This uses the same routing as the shared sendCommand, dongle first and otherwise every
    // gateway, but with a fixed opid of 5.
    if (connectedDevice != null) {
      this.usbHelper.sendCommand(connectedDevice, searchData.deviceAddress, searchData.networkId,
          opCode, 5, null, this.dataListener, 500);
    } else if (!connectedGatewayList.isEmpty()) {
      for (Gateway connectedGateway : connectedGatewayList) {
        this.gatewayHelper.sendCommand(connectedGateway, searchData.deviceAddress,
            searchData.networkId, opCode, 5, null, this.dataListener);
      }
    } else {
      // When neither a dongle nor a gateway is connected, nothing is sent and the error goes
      // straight to the caller.
      JSONObject data = new JSONObject();
      data.put("event", Event.ERROR_NOT_CONNECT_DEVICE.getValue());
      data.put("msg", Event.ERROR_NOT_CONNECT_DEVICE.getDesc());
      callback.invokeAndKeepAlive(data);
    }
  }

  @Override
  @UniJSMethod(uiThread = false)
  public void stopSearch(JSONObject options, UniJSCallback callback) {
    Log.v(TAG, "stopSearch:" + options);
    // The flag is cleared before sending, so FOUND events stop at once even if the quit command
    // cannot be sent.
    isSearchDevice = false;

    int area = options.getIntValue("area");
    int group = options.getIntValue("group");
    int no = options.getIntValue("no");

    SearchData searchData = buildSearchData(area, group, no);

    int opCode = OpCode.OPC_QUIT_SCAN_SET.getCode() ^ 0x80;

    // An opId of -1 turns into null inside sendCommand, so the quit command carries no opid; no
    // listener is passed and no callbackMap entry is made for it.
    boolean result = sendCommand(searchData.deviceAddress, searchData.networkId, opCode, -1,
        null,
        null);

    if (!result) {
      JSONObject data = new JSONObject();
      data.put("event", Event.ERROR_NOT_CONNECT_DEVICE.getValue());
      data.put("msg", Event.ERROR_NOT_CONNECT_DEVICE.getDesc());
      callback.invokeAndKeepAlive(data);
    }
  }

  @Override
  @UniJSMethod(uiThread = false)
  public void sendCommand(JSONObject options, UniJSCallback callback) {

    // "command" is a hex string. A dongle query (type TYPE_DONGLE) is already a whole dongle frame
    // and is sent as it is. Otherwise its bytes are both parsed as NetworkSendData, to derive the
    // reply key, and wrapped by CmdBuilder, to form the frame that is sent.
    String command = (String) options.get("command");
    byte[] params = HexUtil.Companion.str2HexArray(command);
    byte[] data = params;
    // All dongle queries share DONGLE_KEY, so a newer query replaces the callback of an older one.
    String opCodeKey = DONGLE_KEY;

    if (options.getIntValue("type") != CmdParamKt.TYPE_DONGLE) {
      NetworkSendData networkSendData = new NetworkSendData(params);

      data = CmdBuilder.Companion.buildCmd(Cmd.UART_CMD_CODE_SEND, params);

      // Because incoming is false, getOpCodeKey adds one to the opcode to predict the reply's
      // opcode. A missing opcode or opid becomes -1, and the scan opcode yields the fixed scan
      // key.
      opCodeKey = getOpCodeKey(false,
          networkSendData.getOperate().getOpCode() == null ? -1
              : networkSendData.getOperate().getOpCode(),
          networkSendData.getOperate().getOpid() == null ? -1
              : networkSendData.getOperate().getOpid(), networkSendData.getDeviceAddress(),
          networkSendData.getNetworkId());
    }

    // The callback is stored before sending, so a reply that arrives during the send already finds
    // it.
    callbackMap.put(opCodeKey, callback);

    this.commandCallback = callback;

    // Uses the raw-bytes overload, because the frame is already fully built.
    boolean result = sendCommand(data, this.dataListener);

    showToast("sendCommand:" + options.toString() + ",key:" + opCodeKey, Toast.LENGTH_SHORT);
    Log.v(TAG, "sendCommand:" + options.toString() + ",key:" + opCodeKey + ", result:" + result);

    if (!result) {
      JSONObject jo = new JSONObject();
      jo.put("event", Event.ERROR_NOT_CONNECT_DEVICE.getValue());
      jo.put("msg", Event.ERROR_NOT_CONNECT_DEVICE.getDesc());
      callback.invokeAndKeepAlive(jo);
    }
  }

  @Override
  @UniJSMethod(uiThread = false)
  public void setPassword(JSONObject options, UniJSCallback callback) {

    String password = (String) options.get("password");
    // The CRC bytes of the password are spliced between fixed hex bytes, and the whole string is
    // then parsed back into bytes.
    String command = "01 01 C0 00 00 00 "
        + HexUtil.Companion.byteArray2HexStr(PasswordUtil.PasswordCRC(password), true)
        + " 01 0C 00 03 20";
    byte[] params = HexUtil.Companion.str2HexArray(command);

    // The frame is built with the network-setting command code, and no callbackMap entry is made,
    // so only SENT acknowledgements reach this caller.
    byte[] data = CmdBuilder.Companion.buildCmd(Cmd.UART_CMD_CODE_SET_NWK, params);

    // The dongle's answer comes back as SENT to this callback.
    this.commandCallback = callback;

    boolean result = sendCommand(data, this.dataListener);

    showToast("setPassword:" + options.toString() + ",key:", Toast.LENGTH_SHORT);
    Log.v(TAG, "setPassword:" + options.toString() + ",key:" + ", result:" + result);

    if (!result) {
      JSONObject jo = new JSONObject();
      jo.put("event", Event.ERROR_NOT_CONNECT_DEVICE.getValue());
      jo.put("msg", Event.ERROR_NOT_CONNECT_DEVICE.getDesc());
      callback.invokeAndKeepAlive(jo);
    }
  }

  @Override
  @UniJSMethod(uiThread = false)
  public void reset(JSONObject options, UniJSCallback callback) {
    // Reconnects the same dongle object and restarts its reader. The callback reports RESET even
    // when there is no dongle.
    if (connectedDevice != null) {
      // Disconnecting first lets connectCh57Device reopen the same device and start a new reader;
      // if reconnecting fails, connectedDevice still holds the old object.
      usbHelper.disconnect(connectedDevice);
      connectCh57Device(connectedDevice);
    }

    // This method accepts a null callback, unlike the other JS methods.
    if (callback!=null) {
      JSONObject jo = new JSONObject();
      jo.put("event", Event.RESET.getValue());
      jo.put("msg", "重新连接串口成功");
      callback.invokeAndKeepAlive(jo);
    }
  }

  /**
   * 发送Pak命令
   *
   * @param deviceAddrBytes 设备地址
   * @param networkIdBytes  网络ID
   * @param opCode          操作码
   * @param opId            操作ID
   * @param param           数据
   * @param dataListener    数据监听回调
   * @return 是否发送
   */
  public boolean sendCommand(byte[] deviceAddrBytes, byte[] networkIdBytes, int opCode, int opId,
      byte[] param, DataListener dataListener) {

    // Returns false only when neither a dongle nor any gateway is connected; true means the
    // command was handed to a helper, not that it was delivered.
    if (connectedDevice != null) {
      // An opId of 0 or less is sent as null, meaning no opid; for example, stopSearch passes -1.
      this.usbHelper.sendCommand(connectedDevice, deviceAddrBytes, networkIdBytes, opCode,
          opId > 0 ? opId : null, param, dataListener, 500);
    } else if (!connectedGatewayList.isEmpty()) {
      for (Gateway connectedGateway : connectedGatewayList) {
        this.gatewayHelper.sendCommand(connectedGateway, deviceAddrBytes,
            networkIdBytes, opCode, opId > 0 ? opId : null, param, dataListener);
      }
    } else {
      return false;
    }

    return true;
  }

  /**
   * 发送命令数据
   *
   * @param data         命令数据
   * @param dataListener 数据监听回调
   * @return 是否发送
   */
  public boolean sendCommand(byte[] data, DataListener dataListener) {

    // Uses the same routing as the other overload: the dongle first, and otherwise the identical
    // frame to each gateway.
    if (connectedDevice != null) {
      this.usbHelper.sendCommand(connectedDevice, data, dataListener);
    } else if (!connectedGatewayList.isEmpty()) {
      for (Gateway connectedGateway : connectedGatewayList) {
        this.gatewayHelper.sendCommand(connectedGateway, data, dataListener);
      }
    } else {
      return false;
    }

    return true;
  }

  /**
   * 构建搜索数据
   *
   * @param area  区
   * @param group 组
   * @param no    编号
   * @return 搜索数据
   */
  private static SearchData buildSearchData(int area, int group, int no) {
    // An area of -1 is sent as area 0.
    if (area == -1) {
      area = 0;
    }

    byte[] areaArray = HexUtil.Companion.int2ByteArrayBE(area);
    // The area is limited to at most two bytes, taking the leading ones.
    if (areaArray.length > 2) {
      areaArray = Arrays.copyOfRange(areaArray, 0, 2);
    }

    // A group of -1 or any positive no selects address 0xFFFF. A positive group with no equal to 0
    // gets its top two bits set, so group 3 becomes 0xC003. Any other combination, such as group 0
    // with no 0, passes unchanged.
    if (group == -1 || no > 0) {
      group = 0xffff;
    } else if (group > 0 && no == 0) {
      group |= 0xC000;
    }

    byte[] deviceAddressArray = HexUtil.Companion.int2ByteArrayBE(group);

    // The area bytes become the network id, and the group value becomes the device address.
    return new SearchData(areaArray, deviceAddressArray);
  }

  /**
   * 获取OpCode的key
   *
   * @param incoming             是否是接收到的数据的key
   * @param opCode               操作码
   * @param opId                 操作ID，小于0时不加入key
   * @param deviceAddressBuffer  设备地址缓冲区
   * @param networkIdBuffer      网络ID缓冲区
   * @return OpCode的key
   */
  private String getOpCodeKey(boolean incoming, int opCode, int opId, byte[] deviceAddressBuffer,
      byte[] networkIdBuffer) {

    // Search requests and their replies share one fixed key, whatever their address, network or
    // opid.
    if (opCode == OpCode.OPC_SCAN_DEV_SET.getCode()) {
      return "Search";
    }

    // Outgoing keys use opCode + 1, so they equal the key of the expected reply.
    if (!incoming) {
      opCode += 1;
    }

    // The key is the address hex, the network id hex and the opcode hex joined by dashes, with the
    // opid hex appended only when opId is non-negative.
    return HexUtil.Companion.byteArray2HexStr(deviceAddressBuffer, false) + "-"
        + HexUtil.Companion.byteArray2HexStr(networkIdBuffer, false) + "-" + HexUtil.Companion.int2Hex(
        opCode) + (opId >= 0 ? "-" + HexUtil.Companion.int2Hex(opId) : "");
  }

  /**
   * Reports USB support unconditionally.
   */
  public boolean UsbFeatureSupported() {
    return true;
  }

  /**
   * Receives the combined link state; PakModule calls it whenever the dongle or the set of
   * gateways changes.
   */
  public interface ConnectionListener {

    void onChange(ConnectionType connectionType);
  }

  /**
   * Search data class
   */
  private static class SearchData {

    /**
     * buildSearchData fills this from the area bytes.
     */
    public final byte[] networkId;
    public final byte[] deviceAddress;

    /**
     * 构造函数
     *
     * @param networkId     网络ID
     * @param deviceAddress 设备地址
     */
    public SearchData(byte[] networkId, byte[] deviceAddress) {
      this.networkId = networkId;
      this.deviceAddress = deviceAddress;
    }
  }

  /**
   * Shows the toast on the Activity's UI thread.
   */
  private void showToast(String text, int duration) {
    // A Toast must be shown on the UI thread, while the JS methods run with uiThread false, so the
    // toast is posted to the Activity.
    Activity activity = (Activity) mUniSDKInstance.getContext();
    activity.runOnUiThread(new ToastRunnable(this, activity, text, duration));
  }
}
