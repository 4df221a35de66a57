/*
 * Applies SDK broadcasts to the OfferList it was built with. A failed download clears the current
 * offer, and a successful one also finishes the list. A reload broadcast restarts its web view,
 * and a settings broadcast refreshes the title from WiOffer.
 */
package com.wiyun.offer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class OfferListReceiver extends BroadcastReceiver {
    OfferListReceiver(OfferList offerlist) {
        super();
        this.offerList = offerlist;
    }

    final OfferList offerList;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.wiyun.offer.ACTION_DOWNLOAD_PROGRESS".equals(action)
                || "com.wiyun.offer.ACTION_DOWNLOAD_START".equals(action)) {
            // progress and start broadcasts need no handling here
        } else if ("com.wiyun.offer.ACTION_DOWNLOAD_FAILED".equals(action)) {
            offerList.offer = null;
        } else if ("com.wiyun.offer.ACTION_DOWNLOAD_SUCCESS".equals(action)) {
            offerList.offer = null;
            offerList.finish();
        } else if ("com.wiyun.offer.ACTION_RELOAD".equals(action)) {
            // Stopping first drops any load still running before the page is fetched again.
            offerList.webView.stopLoading();
            offerList.webView.reload();
        } else if ("com.wiyun.offer.ACTION_SETTINGS_GOT".equals(action)) {
            offerList.titleView.setText(WiOffer.getTitle());
        }
    }
}
