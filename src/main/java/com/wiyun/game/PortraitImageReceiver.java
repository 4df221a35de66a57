/*
 * Waits for image-downloaded broadcasts and loads the downloaded bitmap into the SubmitScore
 * screen's portrait view. It only reacts when that screen's portraits map holds the image id. Ids
 * it does not track are ignored.
 */
package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PortraitImageReceiver extends BroadcastReceiver {
    final SubmitScore score;

    PortraitImageReceiver(SubmitScore s) {
        score = s;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
            final String id = intent.getStringExtra("image_id");
            if (score.portraits.containsKey(id)) {
                // The view is updated with runOnUiThread because Android views may only be changed
                // on the UI thread.
                score.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        score.portraitView.setImageBitmap(CodecUtil.loadBitmap(score.portraits, true, id, null));
                    }
                });
            }
        }
    }

}
