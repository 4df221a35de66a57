/*
 * Tracks whether Wi-Fi is connected through one process-wide instance that init creates and
 * release tears down. The constructor registers a ConnectivityReceiver for Wi-Fi network-state
 * broadcasts and hands it this instance. It also seeds wifiConnected from a direct WifiManager
 * check. isConnected reads that flag and reports false before init or after release. The proxy
 * helpers read the system default proxy, and createHttpClient combines them with isConnected.
 */
package com.wiyun.offer;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Proxy;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import org.apache.http.HttpHost;

class NetworkState {
    private static NetworkState instance;

    StateCallback callback;

    private Context appContext;

    private BroadcastReceiver stateReceiver;

    /**
     * Package-private so the receiver given this instance can reach it.
     */
    boolean wifiConnected;

    /**
     * A second call while an instance exists is ignored, including the callback it passes.
     */
    public static void init(Context context, StateCallback callback) {
        if (instance == null) {
            instance = new NetworkState(context, callback);
        }
    }

    /**
     * Unregisters the receiver registered in the constructor, so it pairs with an earlier init;
     * with no instance it does nothing.
     */
    public static void release() {
        if (instance != null) {
            instance.appContext.unregisterReceiver(instance.stateReceiver);
            instance.appContext = null;
            instance.callback = null;
            instance = null;
        }
    }

    private NetworkState(Context context, StateCallback callback) {
        stateReceiver = new ConnectivityReceiver(this);
        appContext = context.getApplicationContext();
        this.callback = callback;

        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        appContext.registerReceiver(stateReceiver, filter);
        wifiConnected = checkWifiConnected(context);
    }

    /**
     * True only when ACCESS_WIFI_STATE is granted, a WifiManager exists and the supplicant state
     * is COMPLETED. Without the permission it is always false.
     */
    public static boolean checkWifiConnected(Context context) {
        boolean connected = false;
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                WifiInfo info = wm.getConnectionInfo();
                connected = info != null && info.getSupplicantState() == SupplicantState.COMPLETED;
            }
        }
        return connected;
    }

    public static boolean isConnected() {
        return instance == null ? false : instance.wifiConnected;
    }

    public static boolean isProxySet() {
        return !TextUtils.isEmpty(Proxy.getDefaultHost());
    }

    public static HttpHost getProxyHost() {
        return new HttpHost(Proxy.getDefaultHost(), Proxy.getDefaultPort());
    }

    public interface StateCallback {
        void onConnected();

        void onDisconnected();
    }
}
