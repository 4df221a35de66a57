/*
 * Shows the "score" extra, submits it, and keeps the returned call id. Only the event 17 response
 * with that id is handled: a 501 status stores the score in GameDatabase as pending. Then, on the
 * UI thread, a failure shows its text and a success shows the rank and the player's portrait. The
 * IMAGE_DOWNLOADED receiver and the event listener live from onCreate to onDestroy.
 */
package com.wiyun.game;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import android.app.Activity;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventCenter;
import com.wiyun.game.event.EventListener;

/**
 * Submits the extra "score" to the leaderboard of the extra "leaderboard_id" and shows the rank
 * it got, with the player's portrait.
 */
public class SubmitScore extends Activity implements EventListener, View.OnClickListener {
	/**
	 * The cache for CodecUtil.loadImage, keyed by "p_" plus the player's id.
	 */
	Map<String, Bitmap> portraits = new HashMap<String, Bitmap>();
	ImageView portraitView;
	private TextView resultView;
	private PortraitImageReceiver receiver;
	/**
	 * Read and written only under this object's lock.
	 */
	private long callId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceHelper.getLayout("wy_activity_submit_score"));
		portraitView = (ImageView) findViewById(ResourceHelper.getId("wy_iv_portrait"));
		resultView = (TextView) findViewById(ResourceHelper.getId("wy_tv_hint"));
		findViewById(ResourceHelper.getId("wy_b_close")).setOnClickListener(this);
		// Falls back to 0 when the extra is absent.
		int score = getIntent().getIntExtra("score", 0);
		((TextView) findViewById(ResourceHelper.getId("wy_tv_score"))).setText(String.valueOf(score));
		receiver = new PortraitImageReceiver(this);
		registerReceiver(receiver, new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED"));
		EventCenter.getInstance().addListener(this);
		// the answer may come before submitScore returns: onEvent waits for the call id
		synchronized (this) {
			callId = ApiClient.submitScore(getIntent().getStringExtra("leaderboard_id"), score, null, null, 0, 0);
		}
	}

	@Override
	protected void onDestroy() {
		EventCenter.getInstance().removeListener(this);
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	public void onEvent(final ApiResponse response) {
		synchronized (this) {
			// The answer to another submission is skipped by the id check even when it is event
			// 17, and the lock makes this check wait until callId has been assigned.
			if (response.eventId != 17 || response.callId != callId) {
				return;
			}
		}
		if (response.statusCode == 501) {
			// no connection: kept for the next sign-in's CacheSubmitter
			GameDatabase.open(WiGame.filesDir);
			GameDatabase.savePendingScore(new WiGame.PendingScore(getIntent().getStringExtra("leaderboard_id"), getIntent().getIntExtra("score", 0), null, 0, 0));
			GameDatabase.closeDatabase();
		}
		runOnUiThread(new Runnable() {
			public void run() {
				if (response.failed) {
					resultView.setText((String) response.body);
					return;
				}
				int rank = ((JSONObject) response.body).optInt("rank");
				// optInt gives 0 when the body has no rank; otherwise, for example, rank 3 fills
				// the resource's format.
				resultView.setText(String.format(ResourceHelper.getString("wy_toast_score_submitted_with_rank"), rank));
				// The url is null when there is no signed-in user.
				String url = WiGame.getCurrentUser() == null ? null : WiGame.getCurrentUser().getPortraitUrl();
				portraitView.setImageBitmap(CodecUtil.loadImage(portraits, false, "p_", WiGame.getMyId(), url));
			}
		});
	}

	public void onClick(View v) {
		finish();
	}
}
