/*
 * Runs one pass per startWorker call on a daemon thread to reconcile stored offers with the
 * packages installed on the device. It loads offers that are pending, have status 1, or have
 * status 5 with objective 0. For each, it may start a CheckOfferTask, and it gates every status
 * change and event ("download", "install" or "launch") on WiOffer.checkOffer. At the end of the
 * pass it calls WiOffer.workerFinished.
 */
package com.wiyun.offer;

import android.content.Context;
import android.content.pm.PackageManager;

import com.wiyun.offer.model.Offer;
import com.wiyun.offer.model.OfferDatabase;
import com.wiyun.offer.model.parser.OfferParser;

import java.util.ArrayList;
import java.util.List;

public class OfferWorker extends Thread {
    /**
     * Filled once by run from the database and used only on this thread.
     */
    private List<Offer> pendingOffers = new ArrayList<Offer>();
	
    public static void startWorker() {
        OfferWorker t = new OfferWorker();
        t.setDaemon(true);
        t.start();
    }

    /**
     * A package counts as installed when the package manager knows it; a null manager (no context)
     * makes every package count as missing.
     */
    private boolean isPackageInstalled(PackageManager pm, String packageName) {
        try {
            return pm != null && pm.getPackageGids(packageName) != null;
        } catch (PackageManager.NameNotFoundException e) {
        	return false;
        }
    }

    @Override
    public void run() {
        PackageManager pm = null;
        Context context = WiOffer.getContext();
        if (context != null) {
            pm = context.getPackageManager();
        }
        
        // Builds the WHERE clause "pending=1 OR status=1 OR (status=5 AND obj=0)".
        String sql = String.format("%s=1 OR %s=%d OR (%s=%d AND %s=%d)",
                                   "pending",
                                   "status", 1,
                                   "status", 5,
                                   "obj", 0);
        OfferDatabase.loadOffers(pendingOffers, sql);

        for (Offer offer : pendingOffers) {
            // a pending offer whose step is registering asks the server on a thread of its own
            if (offer.isPending() && offer.getObjective() == OfferParser.parseObjective("register")) {
                new CheckOfferTask(context, offer.getId()).start();
            }
            if (offer.getStatus() == 1) {
                // Objective above 1: once the package is installed, the offer moves to status 3
                // with a "launch" event.
                if (offer.getObjective() > 1) {
                    if (isPackageInstalled(pm, offer.getPackageName())) {
                        if (WiOffer.checkOffer(offer)) {
                            OfferDatabase.updateStatus(offer.getId(), 3);
                            Tracker.record(offer.getId(), "launch");
                        }
                    } else {
                        // Not installed yet: only pending offers are reported, as a download, and
                        // status stays at 1.
                        if (offer.isPending()) {
                            if (WiOffer.checkOffer(offer)) {
                                Tracker.record(offer.getId(), "download");
                            }
                        }
                    }
                } else if (offer.getObjective() == 1) {
                    // Objective 1: once installed, the offer moves to status 2 with an "install"
                    // event instead.
                    if (isPackageInstalled(pm, offer.getPackageName())) {
                        if (WiOffer.checkOffer(offer)) {
                            OfferDatabase.updateStatus(offer.getId(), 2);
                            Tracker.record(offer.getId(), "install");
                        }
                    } else {
                        if (offer.isPending()) {
                            if (WiOffer.checkOffer(offer)) {
                                Tracker.record(offer.getId(), "download");
                            }
                        }
                    }
                } else {
                    if (offer.isPending()) {
                        if (WiOffer.checkOffer(offer)) {
                            Tracker.record(offer.getId(), "download");
                        }
                    }
                }
            } else {
                // For other statuses only pending offers are handled, repeating the event that
                // matches status 2 or 3; other statuses, such as 5, are skipped.
                if (offer.isPending()) {
                    switch (offer.getStatus()) {
                        case 2: {
                            if (WiOffer.checkOffer(offer)) {
                                Tracker.record(offer.getId(), "install");
                            }
                            break;
                        }
                        case 3: {
                            if (WiOffer.checkOffer(offer)) {
                                Tracker.record(offer.getId(), "launch");
                            }
                            break;
                        }
                    }
                }
            }
        }
        // Called once after every loaded offer has been handled, including when none were loaded.
        WiOffer.workerFinished();
    }
}
