/*
 * Robolectric tests for the item store, the bag, the download of bought content, the submitter of
 * item uses and the item rows in GameDatabase. Each test signs in against a fresh server and opens
 * GameDatabase before it runs, then closes it after. openStore keeps one store controller in the
 * static open, destroying the previous one first, and waits for the store's progress panel to
 * hide. Balances are set with server.giveCoins, and server hit counts show whether a buy or use
 * request was sent.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.wiyun.game.event.EventCenter;
import com.wiyun.game.model.impl.ItemFactory;
import com.wiyun.game.server.GameServer;

/** The item store, the items in GameDatabase and the bag. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {
	/**
	 * Static so the static openStore can tear down the previous store; cleared before each test.
	 */
	static ActivityController<PurchaseDialog> open;
	GameServer server;

	@Before
	public void setUp() throws Exception {
		server = GameJobsTest.freshService();
		GameJobsTest.signIn(GameJobsTest.SECRET);
		open = null;
		// Opened for each test and closed in tearDown.
		GameDatabase.open(WiGame.filesDir);
	}

	@After
	public void tearDown() {
		GameDatabase.closeDatabase();
	}

	/** Opens the store and waits for its items; the store that was open before closes. */
	static PurchaseDialog openStore(Intent intent) throws Exception {
		if (open != null) {
			// The previous store is taken through pause, stop and destroy in the lifecycle order
			// Android uses.
			open.pause().stop().destroy();
		}
		open = Robolectric.buildActivity(PurchaseDialog.class, intent).setup();
		final PurchaseDialog store = open.get();
		GameJobsTest.await(new Callable<Boolean>() {
			public Boolean call() {
				// The panel being anything but VISIBLE means the item list has loaded.
				return store.findViewById(ResourceHelper.getId("wy_ll_progress_panel")).getVisibility() != View.VISIBLE;
			}
		});
		return store;
	}

	static String text(Activity a, String id) {
		return ((TextView) a.findViewById(ResourceHelper.getId(id))).getText().toString();
	}

	@Test
	public void storeShowsTheItemsAndRefusesAPurchaseWithoutCoins() throws Exception {
		// Taken before opening so the refused purchase can be shown to add no /shop/buy request.
		int buys = server.hits("/shop/buy");
		final PurchaseDialog store = openStore(new Intent().putExtra("from_bag", true));
		// The store opened from the bag lists three items.
		assertEquals(3, ((GridView) store.findViewById(ResourceHelper.getId("wy_gv_items"))).getAdapter().getCount());
		// the grid's icons come in as their downloads arrive
		GameJobsTest.await(new Callable<Boolean>() {
			public Boolean call() {
				return store.bitmapCache.get("gii_1") != null;
			}
		});
		assertEquals("Snowballs", text(store, "wy_tv_item_name"));
		assertEquals("0", text(store, "wy_tv_my_coins"));
		store.findViewById(ResourceHelper.getId("wy_b_buy")).performClick();
		// With 0 coins the buy is refused with a dialog; pressing its positive button sends no buy
		// request either.
		AlertDialog refused = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Not enough coins", shadowOf(refused).getTitle().toString());
		refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(buys, server.hits("/shop/buy"));
		// the recharge stand-in adds nothing
		assertEquals(0, WiGame.getCurrentUser().getCoins());
		// the store's back button opens the bag
		store.findViewById(ResourceHelper.getId("wy_b_back")).performClick();
		assertEquals(MyBagDialog.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void purchaseWithGivenCoinsRaisesTheItemCountLowersTheBalanceAndDownloadsTheAttachment() throws Exception {
		// 70 coins: two snowballs at 10 each make the 20 shown, leaving 70 - 20 = 50; the sled
		// then takes the remaining 50 to 0.
		server.giveCoins(WiGame.getMyId(), 70);
		final int before = GameDatabase.getItemCount("snowball");
		// three asked for, two allowed at once
		final PurchaseDialog store = openStore(new Intent().putExtra("alias", "snowball").putExtra("init_count", 3).putExtra("max_single_purchase", 2));
		assertEquals("70", text(store, "wy_tv_my_coins"));
		assertEquals("Total: 20 coins", text(store, "wy_tv_total_price"));
		store.findViewById(ResourceHelper.getId("wy_b_buy")).performClick();
		GameJobsTest.await(new Callable<Boolean>() {
			public Boolean call() {
				return store.isFinishing();
			}
		});
		assertEquals(before + 2, GameDatabase.getItemCount("snowball"));
		assertTrue(GameDatabase.verifyItem("snowball"));
		assertEquals(50, WiGame.getCurrentUser().getCoins());
		// Buying snowballs starts no other screen, whereas the sled purchase starts the content
		// downloader.
		assertNull(shadowOf(store).getNextStartedActivity());

		final PurchaseDialog sled = openStore(new Intent().putExtra("alias", "sled"));
		sled.findViewById(ResourceHelper.getId("wy_b_buy")).performClick();
		GameJobsTest.await(new Callable<Boolean>() {
			public Boolean call() {
				return sled.isFinishing();
			}
		});
		assertEquals(0, WiGame.getCurrentUser().getCoins());
		Intent dlc = shadowOf(sled).getNextStartedActivity();
		// The downloader is told which aliases to fetch through "alias_array".
		assertEquals("[sled]", Arrays.toString(dlc.getStringArrayExtra("alias_array")));
		final Activity downloader = Robolectric.buildActivity(DLCDownloader.class, dlc).setup().get();
		GameJobsTest.await(new Callable<Boolean>() {
			public Boolean call() {
				return downloader.isFinishing();
			}
		});
		// The downloaded content is saved as the alias plus ".dlc" in the app's files directory.
		assertEquals("content of sled.dlc", CodecUtil.toText(CodecUtil.readFile(new File(downloader.getFilesDir(), "sled.dlc"))));
	}

	@Test
	public void backFromRechargeTheStoreShowsTheNewBalanceAndBuys() throws Exception {
		final PurchaseDialog store = openStore(new Intent().putExtra("alias", "snowball"));
		assertEquals("0", text(store, "wy_tv_my_coins"));
		store.findViewById(ResourceHelper.getId("wy_b_recharge")).performClick();
		// Coins are given while the store is in recharge, and pause then resume makes it show the
		// new balance.
		server.giveCoins(WiGame.getMyId(), 10);
		open.pause().resume();
		GameJobsTest.await(new Callable<Boolean>() {
			public Boolean call() {
				return "10".equals(text(store, "wy_tv_my_coins"));
			}
		});
		store.findViewById(ResourceHelper.getId("wy_b_buy")).performClick();
		GameJobsTest.await(new Callable<Boolean>() {
			public Boolean call() {
				return store.isFinishing();
			}
		});
	}

	@Test
	public void honorShortOfThePriceIsRefusedWithoutARequest() throws Exception {
		int buys = server.hits("/shop/buy");
		// The scarf has an honor price above what the player has, so a toast is shown and no
		// request is sent.
		PurchaseDialog store = openStore(new Intent().putExtra("alias", "scarf"));
		store.findViewById(ResourceHelper.getId("wy_b_buy")).performClick();
		assertEquals("You have too little honor for this purchase", ShadowToast.getTextOfLatestToast());
		// an item with a coin and an honor price is paid with coins, as its price is shown
		store.currentItem = ItemFactory.fromJSON(new JSONObject().put("alias", "both").put("coins", 10).put("honor", 5).put("count", 1));
		store.findViewById(ResourceHelper.getId("wy_b_buy")).performClick();
		// With 0 coins the two-price item is refused for coins, and still no buy request goes out.
		assertEquals("Not enough coins", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
		assertEquals(buys, server.hits("/shop/buy"));
	}

	/**
	 * Builds an item whose name is its alias, in the shape fromJSON reads.
	 */
	static ItemFactory item(String id, String alias, boolean consumable, int count) throws Exception {
		return ItemFactory.fromJSON(new JSONObject().put("id", id).put("alias", alias).put("name", alias).put("consumable", consumable).put("count", count));
	}

	@Test
	public void bagUsesAnItemAndTheSubmitterReportsAndFlushesTheUse() throws Exception {
		GameDatabase.syncItems(Arrays.asList(item("1", "snowball", true, 2)));
		// The count is read back rather than assumed, because syncing adds to any row already
		// there.
		int count = GameDatabase.getItemCount("snowball");
		ActivityController<MyBagDialog> controller = Robolectric.buildActivity(MyBagDialog.class).setup();
		MyBagDialog bag = controller.get();
		GridView grid = (GridView) bag.findViewById(ResourceHelper.getId("wy_gv_items"));
		assertEquals("snowball x" + count, grid.getAdapter().getItem(0));
		// Selects the first item; Use then lowers its shown count by one straight away.
		grid.performItemClick(null, 0, 0);
		bag.findViewById(ResourceHelper.getId("wy_b_use")).performClick();
		assertEquals("snowball x" + (count - 1), grid.getAdapter().getItem(0));
		assertTrue(GameDatabase.verifyItem("snowball"));
		// The bag is destroyed before the submitter starts, so only the submitter reports the use.
		controller.pause().stop().destroy();
		final int uses = server.hits("/shop/use");
		new CacheSubmitter().start();
		GameJobsTest.await(new Callable<Boolean>() {
			public Boolean call() {
				// Done when the unconsumed queue is empty and exactly one more /shop/use request
				// has arrived.
				Cursor c = GameDatabase.queryUnconsumedItems();
				boolean flushed = c.getCount() == 0;
				c.close();
				return flushed && server.hits("/shop/use") == uses + 1;
			}
		});
		assertTrue(GameDatabase.verifyItem("snowball"));
	}

	@Test
	public void itemRowsAreSignedMergedAndTamperedRowsRefused() throws Exception {
		GameDatabase.syncItems(Arrays.asList(item("7", "rope", true, 3), item("8", "hat", false, 1)));
		// A second sync of the same id adds to its count: 3 + 2 = 5.
		GameDatabase.syncItems(Arrays.asList(item("7", "rope", true, 2)));
		assertEquals(5, GameDatabase.getItemCount("rope"));
		// only consumables unless all are asked for
		Cursor c = GameDatabase.queryOwnedItems(false);
		int consumables = c.getCount();
		c.close();
		c = GameDatabase.queryOwnedItems(true);
		assertEquals(consumables + 1, c.getCount());
		c.close();
		// a non-consumable is used without a change
		assertTrue(GameDatabase.useItemById("hat"));
		assertEquals(1, GameDatabase.getItemCount("hat"));
		assertFalse(GameDatabase.useItemById("nothing"));

		// One use of the 5 ropes, flushed, leaves 4 with a valid signature.
		GameDatabase.useItemById("rope");
		GameDatabase.flushUnconsumedItems();
		assertTrue(GameDatabase.verifyItem("rope"));
		assertEquals(4, GameDatabase.getItemCount("rope"));

		// a count edited outside the SDK fails its signature: it is not used, and a sync drops it
		android.content.ContentValues cv = new android.content.ContentValues();
		// Writes a count of 99 straight into table "i", column "a", through the private handle, so
		// the row's signature no longer matches.
		cv.put("ct", 99);
		dbOf().update("i", cv, "a=?", new String[] { "rope" });
		assertFalse(GameDatabase.verifyItem("rope"));
		assertFalse(GameDatabase.useItemById("rope"));
		// The sync replaces the edited row instead of adding to it, giving 1 rather than 100.
		GameDatabase.syncItems(Arrays.asList(item("7", "rope", true, 1)));
		assertEquals(1, GameDatabase.getItemCount("rope"));
		assertTrue(GameDatabase.verifyItem("rope"));

		// used up and reported, the row goes
		GameDatabase.useItemById("rope");
		GameDatabase.flushUnconsumedItems();
		GameDatabase.deleteEmptyItems();
		assertEquals(0, GameDatabase.getItemCount("rope"));
		c = GameDatabase.queryItemRow("rope");
		assertEquals(0, c.getCount());
		c.close();
	}

	static android.database.sqlite.SQLiteDatabase dbOf() throws Exception {
		// Reads GameDatabase's private static "db" handle by reflection so a row can be edited
		// directly.
		java.lang.reflect.Field f = GameDatabase.class.getDeclaredField("db");
		f.setAccessible(true);
		return (android.database.sqlite.SQLiteDatabase) f.get(null);
	}
}
