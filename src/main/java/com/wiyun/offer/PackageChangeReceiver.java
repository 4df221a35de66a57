/*
 * Reacts to package broadcasts that are not replacements by finding the stored offer for the
 * installed package. For status 1 it records the offer as installed. When the objective is above 1
 * it tries to launch the app and marks status 3 ("launch"); otherwise it marks status 2
 * ("install"). For status 5 with an objective below 1 it only records and tracks the install.
 */
package com.wiyun.offer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wiyun.offer.model.Offer;
import com.wiyun.offer.model.OfferDatabase;

public class PackageChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		// The default of false means broadcasts without this extra are treated as fresh installs.
		boolean isUpdate = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
		if (!isUpdate) { //this is a package installation
			String packageName = intent.getData().getSchemeSpecificPart();
			Offer offer = OfferDatabase.getOfferByPackage(packageName);
			if (offer != null) {
				switch (offer.getStatus()) {
				case 1:
					WiOffer.installedOffers.put(offer.getId(), offer);
					boolean launched = false;
					
					if (offer.getObjective() > 1) {
						try {
							WiOffer.launchApp(packageName);
							launched = true;
							OfferDatabase.updateStatus(offer.getId(), 3);
							Tracker.record(offer.getId(), "launch");
						} catch (Exception ignored) {
						}
					}
					
					// Also reached when launchApp throws, so a failed launch falls back to status
					// 2.
					if (!launched) {
						OfferDatabase.updateStatus(offer.getId(), 2);
						Tracker.record(offer.getId(), "install");
					}
					
					break;
				case 5:
					if (offer.getObjective() < 1) {
						WiOffer.installedOffers.put(offer.getId(), offer);
						Tracker.record(offer.getId(), "install");
					}
					break;
				default:
					break;
				}
			}
		}
	}
}
