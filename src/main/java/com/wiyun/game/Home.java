/*
 * Requests the global scores for the given leaderboard on creation. When the event 10 response
 * arrives, it fills the list on the UI thread and keeps the JSON array, so a tapped row maps back
 * to its score. A tap on a score that carries a blob_url shows the loading panel and starts a
 * BlobDownloader for it. From onCreate to onDestroy the screen listens to EventCenter and has
 * HomeReceiver registered for seven com.wiyun.game broadcasts.
 */
package com.wiyun.game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventCenter;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.model.impl.CurrentUser;

/**
 * The high scores: the leaderboard given as the extra "leaderboard_id", best first, with the
 * player's portrait. Tapping a score that has a blob downloads it, and the screen returns it as
 * its result (extra "blob"); a download that fails ends the loading with a toast.
 */
public class Home extends Activity implements EventListener, AdapterView.OnItemClickListener, View.OnClickListener {
	WebView webView;
	byte[] blob;
	ListView[] listViews;
	/**
	 * The cache handed to CodecUtil.loadImage for the portrait.
	 */
	Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	View loadingView;
	private ImageView portraitView;
	private HomeReceiver receiver;
	/**
	 * Starts empty, so a tap before the scores arrive finds no row and does nothing.
	 */
	private JSONArray scores = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceHelper.getLayout("wy_activity_home"));
		webView = (WebView) findViewById(ResourceHelper.getId("wy_wv_web"));
		loadingView = findViewById(ResourceHelper.getId("wy_ll_loading_panel"));
		portraitView = (ImageView) findViewById(ResourceHelper.getId("wy_iv_portrait"));
		listViews = new ListView[] { (ListView) findViewById(ResourceHelper.getId("wy_lv_scores")) };
		listViews[0].setOnItemClickListener(this);
		findViewById(ResourceHelper.getId("wy_b_close")).setOnClickListener(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				loadingView.setVisibility(View.GONE);
			}
		});
		receiver = new HomeReceiver(this);
		IntentFilter filter = new IntentFilter();
		// Each short name becomes a full action, such as "com.wiyun.game.RESET".
		String[] actions = { "RESET", "EXIT", "RELOAD", "CACHE_CLEARED", "BLOB_DOWNLOADED", "BLOB_DOWNLOAD_FAILED", "IMAGE_DOWNLOADED" };
		for (String action : actions) {
			filter.addAction("com.wiyun.game." + action);
		}
		registerReceiver(receiver, filter);
		// Both the listener and the receiver are removed in onDestroy; without that, the finished
		// activity would keep getting calls.
		EventCenter.getInstance().addListener(this);
		reloadPortrait();
		ApiClient.getGlobalScores(DeviceInfo.getAppKey(), getIntent().getStringExtra("leaderboard_id"), "A", 0, 25);
	}

	@Override
	protected void onDestroy() {
		EventCenter.getInstance().removeListener(this);
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	public void onEvent(final ApiResponse response) {
		// Only the score list response is handled; every other event on the shared center is
		// ignored.
		if (response.eventId != 10) {
			return;
		}
		// Responses can arrive off the UI thread, and views may only be touched on it.
		runOnUiThread(new Runnable() {
			public void run() {
				loadingView.setVisibility(View.GONE);
				if (response.failed) {
					// On failure the body is the error text rather than JSON.
					Toast.makeText(Home.this, (String) response.body, Toast.LENGTH_SHORT).show();
					return;
				}
				scores = ((JSONObject) response.body).optJSONArray("scores");
				List<String> lines = new ArrayList<String>();
				for (int i = 0; i < scores.length(); i++) {
					JSONObject s = scores.optJSONObject(i);
					// For example, rank 1, name "ann" and score 900 give the row "1. ann  900".
					lines.add(s.optInt("rank") + ". " + s.optString("name") + "  " + s.optInt("score"));
				}
				// Rows are in the same order as scores, so position i in onItemClick reads scores
				// entry i.
				listViews[0].setAdapter(new ArrayAdapter<String>(Home.this, android.R.layout.simple_list_item_1, lines));
			}
		});
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		JSONObject s = scores.optJSONObject(position);
		// A row without a blob_url ignores the tap, and the panel stays hidden.
		if (s != null && s.has("blob_url")) {
			loadingView.setVisibility(View.VISIBLE);
			new BlobDownloader(1, s.optString("id"), s.optString("blob_url")).start();
		}
	}

	public void onClick(View v) {
		finish();
	}

	void prepareReload() {
		loadingView.setVisibility(View.VISIBLE);
		webView.setVisibility(View.VISIBLE);
	}

	void applyBlob() {
		// Returns whatever blob holds when this is called, so the field must be filled first or
		// the extra is null.
		setResult(RESULT_OK, new Intent().putExtra("blob", blob));
		finish();
	}

	void blobFailed() {
		loadingView.setVisibility(View.GONE);
		Toast.makeText(this, ResourceHelper.getString("wy_toast_failed_to_download_blob"), Toast.LENGTH_SHORT).show();
	}

	void reloadPortrait() {
		CurrentUser me = WiGame.getCurrentUser();
		// Keyed by the prefix "p_" plus the player's id; the url is null when there is no
		// signed-in user.
		portraitView.setImageBitmap(CodecUtil.loadImage(bitmaps, true, "p_", WiGame.getMyId(), me == null ? null : me.getPortraitUrl()));
	}
}
