package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Shows an item icon in the store once its file has arrived: in the grid when the grid asked for
 * it, else as the single item's picture.
 */
class ImageDownloadReceiver extends BroadcastReceiver {
	final PurchaseDialog dialog;

	ImageDownloadReceiver(PurchaseDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String id = intent.getStringExtra("image_id");
		// Only an id the grid asked for is a key of bitmapCache, so other images skip the grid.
		if (dialog.bitmapCache.containsKey(id)) {
			CodecUtil.loadBitmap(dialog.bitmapCache, true, id, null);
			dialog.refreshGrid();
		} else if (!TextUtils.isEmpty(dialog.alias) && dialog.currentItem != null
				&& id.equals("gii_" + dialog.currentItem.getId())) {
			dialog.singleItemImage.setImageBitmap(CodecUtil.loadBitmap(null, true, id, null));
		}
	}
}
