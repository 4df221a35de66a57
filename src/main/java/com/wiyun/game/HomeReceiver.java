/*
 * Routes app broadcasts to the Home screen: resetting the event listeners, closing, reloading its
 * web view, passing on a downloaded blob or its failure, and refreshing images once they have been
 * downloaded.
 */
package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;

import com.wiyun.game.event.EventCenter;

class HomeReceiver extends BroadcastReceiver {
	final Home home;
	
	HomeReceiver(Home home) {
		this.home = home;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.wiyun.game.RESET".equals(action)) {
			// Clearing every listener and re-registering the game's own listener leaves only that
			// one before the screen closes.
			EventCenter.getInstance().clear();
			WiGame.registerEventListener();
			home.finish();
		} else if ("com.wiyun.game.EXIT".equals(action)) {
			home.finish();
		} else if ("com.wiyun.game.RELOAD".equals(action)) {
			// Reloads the current page when the intent has no url, otherwise loads the given one.
			home.prepareReload();
			String url = intent.getStringExtra("url");
			if (TextUtils.isEmpty(url)) {
				home.webView.reload();
			} else {
				home.webView.loadUrl(url);
			}
		} else if ("com.wiyun.game.CACHE_CLEARED".equals(action)) {
			home.webView.reload();
		} else if ("com.wiyun.game.BLOB_DOWNLOADED".equals(action)) {
			home.blob = intent.getByteArrayExtra("blob");
			home.applyBlob();
		} else if ("com.wiyun.game.BLOB_DOWNLOAD_FAILED".equals(action)) {
			home.blobFailed();
		} else if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
			final String id = intent.getStringExtra("image_id");
			// The image id's type prefix selects the refresh: achievement images update the last
			// list, portrait images update only the player's own portrait.
			String type = CodecUtil.getImageType(id);
			if ("ach_".equals(type)) {
				home.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (home.listViews != null && home.listViews.length > 0) {
							BaseAdapter adapter = (BaseAdapter) home.listViews[home.listViews.length - 1].getAdapter();
							if (adapter != null) {
								// The cached bitmap is removed so the adapter reloads the newly
								// downloaded image; an image asked for but not yet there has none.
								Bitmap bitmap = home.bitmaps.remove(id);
								if (bitmap != null) {
									bitmap.recycle();
								}
								adapter.notifyDataSetChanged();
							}
						}
					}
				});
			} else if ("p_".equals(type)) {
				String userId = CodecUtil.getImageTargetId(id);
				if (WiGame.getMyId().equals(userId)) {
					// The portrait is reloaded only while the loading view is still visible.
					if (home.loadingView.getVisibility() == View.VISIBLE) {
						home.reloadPortrait();
					}
				}
			}
		}
	}
}
