/*
 * Finds gateways on the local network with Android's DNS-SD service discovery and reports each one
 * to a single NsdListener. Each call to discoverGateway builds a new discovery listener and stops
 * the previous discovery before starting the new one, so at most one discovery started here runs
 * at a time. Every service found is resolved, and a resolved host becomes a Gateway on the fixed
 * port, which is passed to the listener.
 */
package cn.rallatra.helper.gateway;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import cn.rallatra.helper.gateway.bean.Gateway;

import java.net.InetAddress;

public class NsdHelper {
    /**
     * May be null; the resolve callback checks for this before reporting, so discovery still runs
     * without a receiver.
     */
    private NsdListener nsdListener;
    /**
     * The running discovery's listener, stopped before the next discovery starts.
     */
    private NsdManager.DiscoveryListener discoveryListener;

    /**
     * Package-private, so only code in this package can create a helper.
     */
    NsdHelper(NsdListener nsdListener) {
        this.nsdListener = nsdListener;
    }

    /**
     * 发现网络中的网关
     * @param context
     */
    public void discoverGateway(Context context) {
        // 获取 NsdManager
        final NsdManager nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);

        // 定义服务类型
        String serviceType = "_lsw._tcp.";

        // 定义 DiscoveryListener
        NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // 处理启动发现失败
                Log.e("NsdHelper", "onStartDiscoveryFailed: " + serviceType);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                // 处理停止发现失败
                Log.e("NsdHelper", "onStopDiscoveryFailed: " + serviceType);
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                // 处理发现开始
                Log.e("NsdHelper", "onDiscoveryStarted: " + serviceType);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                // 处理发现停止
                Log.e("NsdHelper", "onDiscoveryStopped: " + serviceType);
            }

            // Every found service is resolved one by one; nothing filters duplicates, so a service
            // seen more than once can be reported more than once.
            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                // 找到服务后进行处理
                Log.e("NsdHelper", "onServiceFound: " + serviceInfo);
                // 可以在这里进一步解析服务详细信息
                nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                    // A failed resolve is only logged, so that service never reaches the listener.
                    @Override
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                        // Called when the resolve fails. Use the error code to debug.
                        Log.e("NsdHelper", "resolve error " + serviceInfo + ",error:" + errorCode);

                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo serviceInfo) {
                        Log.e("NsdHelper", "onServiceResolved " + serviceInfo);
                        // Only the resolved host is used; the port the service advertises is
                        // ignored in favour of 3001, and the two string fields are left empty.
                        InetAddress hostAddr = serviceInfo.getHost();
                        // 网关固定使用 3001 端口
                        Gateway result = new Gateway(hostAddr, 3001, "", "");
                        if (nsdListener != null) {
                            nsdListener.onGatewayFound(result);
                        }
                    }
                });
            }

            // Lost services are not reported, so the listener is never told when a gateway leaves
            // the network.
            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
            }
        };

        // 开始发现服务
        if (this.discoveryListener != null) {
            // Stops the discovery from the previous call before replacing its listener, which
            // would otherwise keep running and keep reporting.
            nsdManager.stopServiceDiscovery(this.discoveryListener);
        }
        // Saved so that the next call can stop this discovery.
        this.discoveryListener = discoveryListener;
        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    public interface NsdListener {
        /**
         * 发现网络中的网关回调
         * @param gateway 网关信息
         */
        void onGatewayFound(Gateway gateway);
    }
}
