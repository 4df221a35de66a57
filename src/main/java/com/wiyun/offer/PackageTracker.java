package com.wiyun.offer;

import android.content.Intent;

import com.wiyun.offer.model.Offer;
import com.wiyun.offer.model.OfferDatabase;

import java.util.List;
import java.util.Vector;

/**
 * The offers' packages that were installed, so that their removal can be told.
 */
class PackageTracker {
	/**
	 * A Vector, so each add and remove is synchronized.
	 */
	static final List<PendingPackage> pendingPackages = new Vector<PendingPackage>();

	static class PendingPackage {
		String packageName;
		String offerId;
	}

	/**
	 * Keeps the package of an offer that was installed (PackageChangeReceiver, on the same
	 * broadcast, moves the offer's status on).
	 */
	static void handleAdded(Intent intent) {
		// The package name is the data URI's scheme-specific part, e.g. "package:a.b" gives "a.b".
		Offer offer = OfferDatabase.getOfferByPackage(intent.getData().getSchemeSpecificPart());
		if (offer != null) {
			PendingPackage p = new PendingPackage();
			// The offer's own package name and id are kept.
			p.packageName = offer.getPackageName();
			p.offerId = offer.getId();
			pendingPackages.add(p);
		}
	}

	/**
	 * Forgets the offer as installed and tells the server on a thread of its own.
	 */
	static void notifyRemoved(String packageName, String offerId) {
		WiOffer.installedOffers.remove(offerId);
		Tracker.record(offerId, "uninstall");
	}
}
