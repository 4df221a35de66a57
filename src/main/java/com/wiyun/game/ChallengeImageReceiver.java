/*
 * Listens for image-download broadcasts for a SendChallenge screen, and when the image is one the
 * screen is waiting for, loads its bitmap into the pending map and redraws the screen on the UI
 * thread.
 */
package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChallengeImageReceiver extends BroadcastReceiver {
	final SendChallenge challenge;

	ChallengeImageReceiver(SendChallenge challenge) {
		this.challenge = challenge;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
			final String id = intent.getStringExtra("image_id");
			// Images not listed in pendingImages are ignored, so other screens' downloads cause no
			// redraw.
			if (challenge.pendingImages.containsKey(id)) {
				challenge.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						CodecUtil.loadBitmap(challenge.pendingImages, true, id, null);
						challenge.refreshView();
					}
				});
			}
		}
	}
}
