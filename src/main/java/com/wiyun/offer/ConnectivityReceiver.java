/*
 * Tracks connectivity broadcasts for a shared NetworkState. It stores whether the network named in
 * the broadcast is connected into the owner's wifiConnected flag, and calls the owner's callback
 * only when that flag changes.
 */
package com.wiyun.offer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class ConnectivityReceiver extends BroadcastReceiver {
    final NetworkState owner;

    ConnectivityReceiver(NetworkState owner) {
        this.owner = owner;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
        NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        // A broadcast without a NetworkInfo extra counts as disconnected.
        boolean isConnected = info != null && info.isConnected();
        // Repeated broadcasts with an unchanged state are ignored, so each callback fires once per
        // transition.
        if (owner.wifiConnected != isConnected) {
            owner.wifiConnected = isConnected;
            if (isConnected) {
                if (owner.callback != null) {
                    owner.callback.onConnected();
                }

            } else {
                if (owner.callback != null) {
                    owner.callback.onDisconnected();
                }
            }
        }
	}
}
