/*
 * Handles a package-removed broadcast on a daemon thread. It finds the removed package among
 * PackageTracker's pending entries, removes that entry, records the package in NoticeDatabase and
 * notifies PackageTracker with the entry's offer id. Any exception is dropped.
 */
package com.wiyun.offer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageRemovedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context ctx, final Intent intent) {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // For package broadcasts the data URI is "package:<name>", so the
                    // scheme-specific part is the bare package name.
                    String pkg = intent.getData().getSchemeSpecificPart();
                    int size = PackageTracker.pendingPackages.size();
                    for (int i = 0; i < size; ++i) {
                        PackageTracker.PendingPackage pending = PackageTracker.pendingPackages.get(i);
                        if (pkg.equals(pending.packageName)) {
                            // Only the first match is handled. Returning straight after the
                            // removal means the shifted indices and the size read before the loop
                            // are never used again.
                            PackageTracker.pendingPackages.remove(i);
                            NoticeDatabase.recordPackage(pkg);
                            PackageTracker.notifyRemoved(pkg, pending.offerId);
                            return;
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }
}
