/*
 * Opens GameDatabase in onCreate and closes it in onDestroy. Each refresh drops emptied items,
 * re-reads the owned items, and rebuilds the grid labels together with a parallel list of aliases.
 * A grid tap records the alias, and the use button spends it through GameDatabase and then
 * refreshes. The store button opens PurchaseDialog with the same filter and closes the bag.
 */
package com.wiyun.game;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

/**
 * The player's bag: the items held in GameDatabase (consumables only, unless the extra
 * "show_non_consumable" is set). "Use" spends one of the selected item; CacheSubmitter reports
 * the uses to the service.
 */
public class MyBagDialog extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	final BagDialogClient client = new BagDialogClient(this);
	private boolean showNonConsumable;
	/**
	 * Kept index-for-index with the adapter rows, so a grid position gives the matching alias.
	 */
	private final List<String> aliases = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private String selected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceHelper.getLayout("wy_activity_my_bag"));
		showNonConsumable = getIntent().getBooleanExtra("show_non_consumable", false);
		GameDatabase.open(WiGame.filesDir);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		GridView grid = (GridView) findViewById(ResourceHelper.getId("wy_gv_items"));
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		findViewById(ResourceHelper.getId("wy_b_use")).setOnClickListener(this);
		findViewById(ResourceHelper.getId("wy_b_goto_store")).setOnClickListener(this);
		findViewById(ResourceHelper.getId("wy_b_close")).setOnClickListener(this);
		refresh();
	}

	private void refresh() {
		adapter.clear();
		aliases.clear();
		// Removed before the query, so items with none left do not appear in the grid.
		GameDatabase.deleteEmptyItems();
		Cursor c = GameDatabase.queryOwnedItems(showNonConsumable);
		while (c.moveToNext()) {
			aliases.add(c.getString(10));
			// The label is column 3 plus a count from column 6, for example "Potion x2".
			adapter.add(c.getString(3) + " x" + c.getInt(6));
		}
		c.close();
		// An empty bag still shows the grid, now cleared, along with this toast.
		if (aliases.isEmpty()) {
			Toast.makeText(this, ResourceHelper.getStringId("wy_toast_no_item_in_bag"), Toast.LENGTH_SHORT).show();
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selected = aliases.get(position);
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == ResourceHelper.getId("wy_b_use")) {
			// Nothing happens without a selection; the grid is redrawn only when GameDatabase
			// reports that the use succeeded.
			if (selected != null && GameDatabase.useItemById(selected)) {
				refresh();
			}
		} else if (id == ResourceHelper.getId("wy_b_goto_store")) {
			Intent intent = new Intent(this, PurchaseDialog.class);
			intent.putExtra("from_bag", true);
			// Passed on so the store keeps the same consumable filter.
			intent.putExtra("show_non_consumable", showNonConsumable);
			startActivity(intent);
			finish();
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the open in onCreate.
		GameDatabase.closeDatabase();
		super.onDestroy();
	}
}
