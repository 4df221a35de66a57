/*
 * Handles the banner's network events. For action 1 it filters the offer list it receives, saves
 * what is left to the offer file as JSON, and reloads the banner. For action 6 it reloads the
 * banner, or logs the error if the event failed.
 */
package com.wiyun.offer;

import android.util.Log;

import com.wiyun.offer.model.Offer;
import com.wiyun.offer.model.OfferDatabase;
import com.wiyun.offer.event.EventListener;
import com.wiyun.offer.event.Event;

import java.util.List;

class BannerEventListener implements EventListener {
	final OfferBanner banner;
	
	BannerEventListener(OfferBanner banner) {
		this.banner = banner;
	}

	@Override
	public void onWYEvent(Event e) {
		switch (e.action) {
		case 1:
			if (!e.failed) {
				try {
					String packageName = banner.getContext().getPackageName();
					@SuppressWarnings("unchecked")
					List<Offer> offers = (List<Offer>)e.result;
					// Walks backwards so that remove(i) only shifts entries that were already
					// checked. With three offers, removing index 2 and then index 1 skips nothing.
					for (int i = offers.size() - 1; i >= 0; i--) {
						Offer offer = offers.get(i);
						// Drops offers for this app itself, offers already registered, and installed
						// packages with objective at most 2.
						if (packageName.equals(offer.getPackageName())) {
							offers.remove(i);
						} else if (OfferDatabase.contains(offer.getId())) {
							offers.remove(i);
						} else if (offer.getObjective() <= 2
							&& WiOffer.isAppInstalled(offer.getPackageName())) {
							offers.remove(i);
						}
					}
					String response = Offer.toJsonArray(offers);
					if (response != null && !"".equals(response)) {
						OfferUtils.writeStringToFile(WiOffer.offerFile, response);
						banner.initOffers();
					}
				} catch (Exception ignored) {
					Log.e("WiYun", SdkResources.getString("failed_get_offers"));
				}
			}
			break;
		case 6:
			if (e.failed) {
				Log.e("WiYun", SdkResources.getString("failed_get_offers"));
			} else {
				banner.initOffers();
			}
			break;
		default:
			break;
		}
	}
}
