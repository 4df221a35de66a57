/*
 * Loads the challenge definition on creation. The event 55 response fills the name and icon; the
 * event 56 response, the send's answer, closes the screen on success. A failure of either replaces
 * the name with the error text. The icon is cached in pendingImages under "cd_" plus the
 * definition id, and refreshView reads that same key, so the icon can be redrawn once the image is
 * in.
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
 * Sends the challenge of the extra "challenge_definition_id", with the extra "score", to the users
 * of the extra "to_user_ids". Shows the challenge's name and icon; ChallengeImageReceiver puts the
 * icon in once it is downloaded.
 */
public class SendChallenge extends Activity implements EventListener, View.OnClickListener {
	/**
	 * The icon view reads only the key "cd_" plus definitionId from this map.
	 */
	Map<String, Bitmap> pendingImages = new HashMap<String, Bitmap>();
	private String definitionId;
	private ImageView iconView;
	private TextView nameView;
	private ChallengeImageReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceHelper.getLayout("wy_activity_send_challenge"));
		definitionId = getIntent().getStringExtra("challenge_definition_id");
		iconView = (ImageView) findViewById(ResourceHelper.getId("wy_iv_icon"));
		nameView = (TextView) findViewById(ResourceHelper.getId("wy_tv_challenge_name"));
		findViewById(ResourceHelper.getId("wy_b_challenge")).setOnClickListener(this);
		receiver = new ChallengeImageReceiver(this);
		registerReceiver(receiver, new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED"));
		EventCenter.getInstance().addListener(this);
		ApiClient.getChallengeDefinition(definitionId);
	}

	@Override
	protected void onDestroy() {
		EventCenter.getInstance().removeListener(this);
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	public void onEvent(final ApiResponse response) {
		// Every other event on the shared center is ignored.
		if (response.eventId != 55 && response.eventId != 56) {
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				if (response.failed) {
					// On failure the body is the error text rather than JSON.
					nameView.setText((String) response.body);
				} else if (response.eventId == 56) {
					finish();
				} else {
					JSONObject definition = (JSONObject) response.body;
					nameView.setText(definition.optString("name"));
					// If the icon is not in the map yet, the refreshView that follows sets a null
					// bitmap and the view stays empty until it is refreshed again.
					CodecUtil.loadImage(pendingImages, false, "cd_", definitionId, definition.optString("icon_url", null));
					refreshView();
				}
			}
		});
	}

	void refreshView() {
		// Map.get returns null for a missing key, which clears the icon.
		iconView.setImageBitmap(pendingImages.get("cd_" + definitionId));
	}

	public void onClick(View v) {
		String message = ((TextView) findViewById(ResourceHelper.getId("wy_et_challenge_message"))).getText().toString();
		// The score falls back to 0 when the extra is absent; the event 56 answer is what closes
		// the screen.
		ApiClient.sendChallenge(definitionId, message, getIntent().getStringExtra("to_user_ids"),
				getIntent().getIntExtra("score", 0), 0, null);
	}
}
