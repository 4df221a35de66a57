/*
 * Requests the player's slots on creation and redraws the list, on the UI thread, from any
 * successful response to events 79, 80 or 81. The upload button sends the typed title and
 * description with the intent's "blob" and "image" bytes. A long click deletes the slot whose id
 * sits at that row. Upload progress arrives as UPLOAD_PROGRESS broadcasts. The receiver and the
 * event listener are both registered in onCreate and removed in onDestroy.
 */
package com.wiyun.game;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventCenter;
import com.wiyun.game.event.ResponseListener;

/**
 * The player's save slots on the game service: lists them, saves the game's data (extras "blob"
 * and "image") as a new slot with its upload progress, and deletes a slot on a long click.
 */
public class SaveGameDialog extends Activity implements View.OnClickListener, AdapterView.OnItemLongClickListener, ResponseListener {
	final SaveGameDialogClient client = new SaveGameDialogClient(this);
	/**
	 * Kept parallel to the adapter rows, so a list position gives the slot id to delete.
	 */
	private final List<String> slotIds = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private ProgressBar uploadBar;
	private TextView hintView;

	private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The first broadcast of an upload carries "total", which resets and shows the bar;
			// later ones add "sent". For example, total 300 followed by sent 100 three times fills
			// the bar.
			if (intent.hasExtra("total")) {
				uploadBar.setMax(intent.getIntExtra("total", 0));
				uploadBar.setProgress(0);
				uploadBar.setVisibility(View.VISIBLE);
			} else {
				uploadBar.incrementProgressBy(intent.getIntExtra("sent", 0));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceHelper.getLayout("wy_activity_save_game_dialog"));
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(ResourceHelper.getId("wy_panel"));
		list.setAdapter(adapter);
		list.setOnItemLongClickListener(this);
		uploadBar = (ProgressBar) findViewById(ResourceHelper.getId("wy_pb_upload"));
		hintView = (TextView) findViewById(ResourceHelper.getId("wy_tv_hint"));
		findViewById(ResourceHelper.getId("wy_b_upload")).setOnClickListener(this);
		findViewById(ResourceHelper.getId("wy_b_close")).setOnClickListener(this);
		registerReceiver(progressReceiver, new IntentFilter("com.wiyun.game.UPLOAD_PROGRESS"));
		EventCenter.getInstance().addListener(this);
		ApiClient.getGameSlots(WiGame.getMyId(), 0, 25);
	}

	public void onClick(View v) {
		if (v.getId() == ResourceHelper.getId("wy_b_upload")) {
			String title = ((EditText) findViewById(ResourceHelper.getId("wy_et_title"))).getText().toString();
			String desc = ((EditText) findViewById(ResourceHelper.getId("wy_et_content"))).getText().toString();
			ApiClient.saveGameSlot(null, title, desc, getIntent().getByteArrayExtra("blob"), getIntent().getByteArrayExtra("image"));
		} else {
			finish();
		}
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		ApiClient.deleteGameSlot(slotIds.get(position));
		// Returning true consumes the long click, so no ordinary click handling follows it.
		return true;
	}

	public void onResponse(ApiResponse response) {
		// A failed response leaves the list as it was.
		if ((response.eventId == 79 || response.eventId == 80 || response.eventId == 81) && !response.failed) {
			final JSONArray slots = ((JSONObject) response.body).optJSONArray("slots");
			runOnUiThread(new Runnable() {
				public void run() {
					showSlots(slots);
				}
			});
		}
	}

	private void showSlots(JSONArray slots) {
		adapter.clear();
		slotIds.clear();
		// A null slots array gives an empty list, and the hint is then shown.
		for (int i = 0; slots != null && i < slots.length(); i++) {
			JSONObject slot = slots.optJSONObject(i);
			slotIds.add(slot.optString("id"));
			// Each row joins two formatted string resources, the name and the description, with a
			// space.
			adapter.add(String.format(ResourceHelper.getString("wy_label_slot_name_x"), slot.optString("name")) + " "
					+ String.format(ResourceHelper.getString("wy_label_slot_desc_x"), slot.optString("description")));
		}
		// null clears the hint whenever at least one slot is listed.
		hintView.setText(slotIds.isEmpty() ? ResourceHelper.getString("wy_label_no_slots") : null);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(progressReceiver);
		EventCenter.getInstance().removeListener(this);
		super.onDestroy();
	}
}
