/*
 * Runs the offer SDK against a local offer server that is started and given offers.json before
 * each test. The first test opens the offer list activity, then checks its page load, the bridge
 * replies sent back into the page and which links stay in the view. The second test swaps the
 * static WiOffer.handler for a recorder and checks the order and arguments of the coins events. It
 * restores the handler afterwards.
 */
package com.wiyun.offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.wiyun.offer.server.OfferServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The offer wall's jobs against the stand-in server: the offer list, and the coins events. */
@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {
	@Before
	public void setUp() throws Exception {
		// The server must be running and loaded before init, because init's settings arrive later;
		// the await below blocks until they are set.
		OfferServer.start().give(new File("src/test/resources/wioffer/offers.json"));
		WiOffer.init(RuntimeEnvironment.getApplication(), "test-app", "test-secret");
		await(() -> WiOffer.getSettings() != null);
	}

	/**
	 * Polls done and runs the main looper's queued tasks between checks, since Robolectric runs
	 * posted callbacks only when the looper is idled. The 10 ms sleep gives background work time
	 * to finish, and the test fails after 5000 ms.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void offerListShowsTheServersOffersAndTheBridgeReplies() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OfferList.class)
				.putExtra("app_key", "test-app").putExtra("secret_key", "test-secret");
		ActivityController<OfferList> controller = Robolectric.buildActivity(OfferList.class, intent).setup();
		OfferList list = controller.get();
		final WebView web = list.webView;
		assertFalse(list.isFinishing());
		assertEquals("Free coins", list.titleView.getText().toString());
		// The first load is the server's offer page, carrying the app key and both device ids from
		// DeviceInfo.
		assertEquals("http://127.0.0.1:18081/offer/page?app_key=test-app&device_id=" + DeviceInfo.getDeviceId()
				+ "&device_uuid=" + DeviceInfo.getDeviceUuid(), shadowOf(web).getLastLoadedUrl());

		list.offers();
		// Each bridge call replies by loading a javascript:wioffer_response(name, status, body)
		// URL into the view, so the last loaded URL is the reply.
		await(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:wioffer_response('offers',200,["));
		String reply = shadowOf(web).getLastLoadedUrl();
		assertTrue(reply, reply.contains("name : \"Puzzle Road\"") && reply.contains("name : \"Sky Weather\""));

		list.is_app_installed("com.example.puzzleroad");
		// A package that is not installed on the test device gives status 200 with the string
		// 'false'.
		await(() -> shadowOf(web).getLastLoadedUrl().equals("javascript:wioffer_response('is_app_installed',200,'false')"));

		// the page's script reaches the list: only the server's pages load in the view, other links open outside it
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:18081/offer/page?p=2"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/news"));
		// An overridden link is handed to a newly started activity as the Intent's data.
		assertEquals("http://example.com/news", shadowOf(list).getNextStartedActivity().getDataString());
		controller.destroy();
	}

	@Test
	public void coinsEventsReachTheHandler() throws Exception {
		final List<Message> messages = new ArrayList<Message>();
		// Kept so the finally block can restore the original handler for later tests.
		Handler kept = WiOffer.handler;
		WiOffer.handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain(msg) copies the message because the looper recycles msg once
				// handleMessage returns.
				messages.add(Message.obtain(msg));
			}
		};
		try {
			WiOffer.getCoins();
			await(() -> messages.size() == 1);
			// No coins have been awarded yet, so the spend fails and event 1 carries "not enough
			// coins".
			assertFalse(WiOffer.spendCoins(20));
			await(() -> messages.size() == 2);
			// coins are billing: the app's own award is refused, the test's own award to the server is not
			assertFalse(WiOffer.awardCoins(50));
			await(() -> messages.size() == 3);
			OfferServer.start().award(DeviceInfo.getDeviceUuid(), 50);
			assertTrue(WiOffer.spendCoins(20));
			await(() -> messages.size() == 4);
			WiOffer.getCoins();
			await(() -> messages.size() == 5);
			WiOffer.notifyOfferCompleted("of-puzzle", "Puzzle Road", 30);
			await(() -> messages.size() == 6);
		} finally {
			WiOffer.handler = kept;
		}
		// Each pair is (what, arg1) in event order. The successful spend reports -20, and the
		// getCoins after it reports 30, which is 50 awarded minus 20 spent.
		int[][] expected = { { 1000, 0 }, { 1003, 0 }, { 1005, 0 }, { 1002, -20 }, { 1000, 30 }, { 1006, 0 } };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i][0], messages.get(i).what);
			assertEquals(expected[i][1], messages.get(i).arg1);
		}
		assertEquals("not enough coins", messages.get(1).obj);
	}
}
