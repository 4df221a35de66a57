/*
 * Reads the network state through the WiGame context, along with the proxy host and port the
 * platform reports. getProxy returns an HttpHost only when a host is set.
 */
package com.wiyun.game.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.text.TextUtils;

import com.wiyun.game.WiGame;

import org.apache.http.HttpHost;

/**
 * The network the device is on: Wi-Fi or not, and the mobile proxy it reports.
 */
public class DeviceIdentifier {
	public static boolean isWifi() {
		ConnectivityManager cm = (ConnectivityManager) WiGame.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service, or no active network, counts as not Wi-Fi.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isProxy() {
		return !TextUtils.isEmpty(Proxy.getDefaultHost());
	}

	public static HttpHost getProxy() {
		return isProxy() ? new HttpHost(Proxy.getDefaultHost(), Proxy.getDefaultPort()) : null;
	}
}
