/*
 * Handles a package-added broadcast by passing the intent to PackageTracker.handleAdded on a new
 * daemon thread, so onReceive returns at once. Any exception from that work is dropped.
 */
package com.wiyun.offer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageAddedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context ctx, final Intent intent) {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    PackageTracker.handleAdded(intent);
                } catch (Exception e) {
                    // ignore
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }
}
