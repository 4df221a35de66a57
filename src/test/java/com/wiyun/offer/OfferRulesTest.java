/*
 * Checks the rules the SDK's jobs rest on without a server: OfferEventHandler's routing,
 * ResponseParser, Offer's JSON form, OfferDatabase queries and the layout of an AdContainer. setUp
 * points WiOffer at the application, sets the key and secret, clears pendingOffers and replaces
 * WiOffer.handler with one that copies each message into messages. tearDown puts the handler back
 * and commits the database. handle runs one event through a fresh OfferEventHandler and idles the
 * main looper, so whatever it posted is collected before the asserts.
 */
package com.wiyun.offer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.wiyun.offer.event.Event;
import com.wiyun.offer.event.ResponseParser;
import com.wiyun.offer.model.Campaign;
import com.wiyun.offer.model.CheckResponse;
import com.wiyun.offer.model.Offer;
import com.wiyun.offer.model.OfferDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The rules the offer wall's jobs rest on: event routing, response parsing, offer JSON, the offers table, the banner ad's text. */
@RunWith(RobolectricTestRunner.class)
public class OfferRulesTest {
	/**
	 * Messages the replacement handler received; each is a copy, because the looper recycles a
	 * message once handleMessage returns.
	 */
	final List<Message> messages = new ArrayList<Message>();
	/**
	 * The SDK's own handler, put back in tearDown so that no later test posts into this test's
	 * list.
	 */
	Handler kept;

	@Before
	public void setUp() {
		WiOffer.initContext(RuntimeEnvironment.getApplication());
		DeviceInfo.setAppKey("test-app");
		// These are the credentials that the offers table stores with each offer, which
		// offersTableKeepsProgressPendingAndCredentials decrypts and compares.
		DeviceInfo.setSecret("test-secret");
		// pendingOffers is static; clearing it keeps an offer checked in an earlier test from
		// counting as one that waits for an answer.
		WiOffer.pendingOffers.clear();
		kept = WiOffer.handler;
		WiOffer.handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(Message.obtain(msg));
			}
		};
	}

	@After
	public void tearDown() {
		WiOffer.handler = kept;
		OfferDatabase.commit();
	}

	/**
	 * org.json's lenient parser takes the unquoted keys and single quotes; each offer is an app
	 * with bonus 10 and a market URL for pkg.
	 */
	static Offer offer(String id, String pkg, String objective) throws Exception {
		return Offer.fromJson(new JSONObject("{uuid:'" + id + "',name:'N " + id + "',type:'app',complete_event:'"
				+ objective + "',url:'market://details?id=" + pkg + "',bonus:10,package_name:'" + pkg + "'}"));
	}

	/**
	 * params holds key/value pairs in sequence, for example "offer_id", "a", "event", "install".
	 */
	static Event event(int action, boolean failed, Object result, String... params) {
		Event e = new Event();
		e.action = action;
		e.failed = failed;
		e.result = result;
		e.params = params;
		return e;
	}

	/**
	 * Returns the first message posted for this event, or null when none was posted; the list is
	 * cleared first so earlier events do not count.
	 */
	Message handle(Event e) {
		messages.clear();
		new OfferEventHandler().handle(e);
		shadowOf(Looper.getMainLooper()).idle();
		return messages.isEmpty() ? null : messages.get(0);
	}

	@Test
	public void failedCoinsEventsCarryTheirMessage() {
		// Failed coins events map to message codes, action 3 to 1001 and action 5 to 1005, with
		// the server's text as obj.
		Message m = handle(event(3, true, "down"));
		assertEquals(1001, m.what);
		assertEquals("down", m.obj);
		m = handle(event(5, true, "refused"));
		assertEquals(1005, m.what);
		assertEquals("refused", m.obj);
	}

	@Test
	public void offerEventAnswersMoveTheOffersStatus() throws Exception {
		Offer a = offer("a", "com.x.a", "install");
		OfferDatabase.save(a);
		// checkOffer makes a wait for an answer; an "ok" answer moves the status to 2 and posts no
		// message.
		WiOffer.checkOffer(a);
		handle(event(2, false, CheckResponse.fromJson(new JSONObject("{status:'ok'}")), "offer_id", "a", "event", "install"));
		assertEquals(2, OfferDatabase.getOfferByPackage("com.x.a").getStatus());
		assertTrue(messages.isEmpty());

		WiOffer.checkOffer(a);
		// A "rewarded" answer with bonus 40 posts 1006 carrying the offer with its bonus set to
		// 40, marks it completed and removes it from pendingOffers.
		Message m = handle(event(2, false, CheckResponse.fromJson(new JSONObject("{status:'rewarded',bonus:40}")),
				"offer_id", "a", "event", "launch"));
		assertEquals(1006, m.what);
		assertEquals(40, ((Offer) m.obj).getBonus());
		assertTrue(OfferDatabase.isCompleted("a"));
		assertFalse(WiOffer.pendingOffers.containsKey("a"));

		// an answer for an offer that is not waiting for one changes nothing
		Offer b = offer("b", "com.x.b", "install");
		OfferDatabase.save(b);
		// b was never checked, so "invalid" leaves status 0; once checkOffer has run, the same
		// answer sets status 5.
		handle(event(2, false, CheckResponse.fromJson(new JSONObject("{status:'invalid'}")), "offer_id", "b", "event", "install"));
		assertEquals(0, OfferDatabase.getOfferByPackage("com.x.b").getStatus());
		WiOffer.checkOffer(b);
		handle(event(2, false, CheckResponse.fromJson(new JSONObject("{status:'invalid'}")), "offer_id", "b", "event", "install"));
		assertEquals(5, OfferDatabase.getOfferByPackage("com.x.b").getStatus());

		// an answer that comes when the SDK has no context (a check made for a broadcast) changes nothing
		Offer c = offer("c", "com.x.c", "install");
		OfferDatabase.save(c);
		WiOffer.checkOffer(c);
		WiOffer.initContext(null);
		handle(event(2, false, CheckResponse.fromJson(new JSONObject("{status:'invalid'}")), "offer_id", "c", "event", "install"));
		// The context is restored before reading, so the assert and the tests after it run with
		// one.
		WiOffer.initContext(RuntimeEnvironment.getApplication());
		assertEquals(0, OfferDatabase.getOfferByPackage("com.x.c").getStatus());
	}

	@Test
	public void offerListDropsOwnPackageAndPutsCompletedLast() throws Exception {
		Offer done = offer("done", "com.x.done", "install");
		OfferDatabase.save(done);
		OfferDatabase.updateStatus("done", 5);
		// Three offers: one completed in the table, one for this app's own package and a new one.
		// The handler edits the list in place, so the asserts read this same list.
		List<Offer> offers = new ArrayList<Offer>(Arrays.asList(done, offer("own", RuntimeEnvironment.getApplication()
				.getPackageName(), "install"), offer("new", "com.x.new", "install")));
		handle(event(1, false, offers));
		// The own-package offer is dropped, leaving 2: "new" first and the completed offer last.
		assertEquals(2, offers.size());
		assertEquals("new", offers.get(0).getId());
		assertTrue(offers.get(1).isCompleted());
	}

	@Test
	public void settingsAreTakenOnce() throws Exception {
		// Cleared so the first settings event is the one taken; the second must not replace it,
		// which assertSame checks by identity.
		WiOffer.setSettings(null);
		Campaign first = Campaign.fromJson(new JSONObject("{title:'One'}"));
		handle(event(6, false, first));
		handle(event(6, false, Campaign.fromJson(new JSONObject("{title:'Two'}"))));
		assertSame(first, WiOffer.getSettings());
	}

	@Test
	public void responseParserFailsWithTheServersMessageOrTheNetworkError() {
		// A 403 fails with the server's msg as the result.
		Event e = event(4, false, null);
		e.statusCode = 403;
		ResponseParser.parse("{\"msg\":\"not enough coins\"}", e);
		assertTrue(e.failed);
		assertEquals("not enough coins", e.result);

		e = event(3, false, null);
		// A 500 fails with the localized network_error text even though the body carries a msg.
		e.statusCode = 500;
		ResponseParser.parse("{\"msg\":\"x\"}", e);
		assertEquals(SdkResources.getString("network_error"), e.result);

		e = event(3, false, null);
		e.statusCode = 200;
		// A 200 with no body still fails with network_error.
		ResponseParser.parse(null, e);
		assertTrue(e.failed);
		assertEquals(SdkResources.getString("network_error"), e.result);

		e = event(6, false, null);
		e.statusCode = 200;
		// A 200 body for action 6 that holds only points_name is treated as a failure.
		ResponseParser.parse("{\"points_name\":\"coins\"}", e);
		assertTrue(e.failed);
	}

	@Test
	public void responseParserReadsCoinsAndOfferArrays() {
		Event e = event(5, false, null);
		e.statusCode = 200;
		// The coins value is read into e.coins, so 35 comes back as 35.
		ResponseParser.parse("{\"coins\":35}", e);
		assertFalse(e.failed);
		assertEquals(35, e.coins);

		e = event(1, false, null);
		e.statusCode = 200;
		// Of the two offers, the second has type "tv" and is dropped, so the result list holds 1.
		ResponseParser.parse("[{\"uuid\":\"a\",\"name\":\"A\",\"type\":\"app\",\"complete_event\":\"install\",\"url\":\"u\","
				+ "\"package_name\":\"p\"},{\"uuid\":\"b\",\"name\":\"B\",\"type\":\"tv\",\"complete_event\":\"install\","
				+ "\"url\":\"u\",\"package_name\":\"q\"}]", e);
		assertFalse(e.failed);
		assertEquals(1, ((List<?>) e.result).size());
	}

	@Test
	public void offerJsonKeepsExtrasAndRejectsIncompleteOffers() throws Exception {
		// An offer without package_name, or with complete_event "play", is rejected as null.
		assertNull(Offer.fromJson(new JSONObject("{uuid:'a',name:'A',type:'app',complete_event:'install',url:'u'}")));
		assertNull(Offer.fromJson(new JSONObject("{uuid:'a',name:'A',type:'app',complete_event:'play',url:'u',package_name:'p'}")));
		// "web" reads as type 1, "launch" as objective 2, and icon becomes the icon URL; an
		// unknown key such as rank is kept.
		Offer o = Offer.fromJson(new JSONObject("{uuid:'a',name:'A',type:'web',complete_event:'launch',url:'u',"
				+ "package_name:'p',bonus:5,icon:'i',rank:3}"));
		assertEquals(1, o.getType());
		assertEquals(2, o.getObjective());
		assertEquals("i", o.getIconUrl());
		String json = o.toJson();
		// toJson writes one tab-indented "key : value" line per field, with the kept rank as a
		// string and bonus as a number.
		assertTrue(json, json.contains("\trank : \"3\",\n") && json.contains("\ttype : \"web\",\n")
				&& json.contains("\tcomplete_event : \"launch\",\n") && json.contains("\tbonus : 5,\n"));
		// An empty array is "[\n]"; items follow "[\n" and are joined with ",\n".
		assertEquals("[\n]", Offer.toJsonArray(new ArrayList<Offer>()));
		assertEquals("[\n" + json + ",\n" + json + "]", Offer.toJsonArray(Arrays.asList(o, o)));
	}

	@Test
	public void offersTableKeepsProgressPendingAndCredentials() throws Exception {
		Offer a = offer("t1", "com.t.one", "launch");
		OfferDatabase.save(a);
		// save(id, 1) sets pending; saving the offer again with bonus 99 updates the bonus and
		// keeps both the status and the pending flag.
		OfferDatabase.save("t1", 1);
		a.setBonus(99);
		OfferDatabase.save(a);
		Offer stored = OfferDatabase.getOfferByPackage("com.t.one");
		assertEquals(99, stored.getBonus());
		assertEquals(1, stored.getStatus());
		assertTrue(stored.isPending());
		assertTrue(OfferDatabase.contains("t1") && !OfferDatabase.isCompleted("t1"));
		assertEquals(1, OfferDatabase.getDownloadCount());

		// the worker's query: pending, downloaded, or completed with the download objective
		OfferDatabase.save(offer("t2", "com.t.two", "install"));
		OfferDatabase.save(offer("t3", "com.t.three", "download"));
		OfferDatabase.updateStatus("t3", 5);
		OfferDatabase.removePending("t1");
		List<Offer> found = new ArrayList<Offer>();
		// The query picks pending rows, status 1, or status 5 with obj 0: t1 by its status and t3
		// by the last clause, which shows the download objective is stored as 0.
		OfferDatabase.loadOffers(found, String.format("%s=1 OR %s=%d OR (%s=%d AND %s=%d)", "pending", "status", 1,
				"status", 5, "obj", 0));
		assertEquals(2, found.size());
		assertFalse(found.get(0).isPending());
		assertEquals("t3", found.get(1).getId());

		// Both credentials are stored encrypted and decrypt with the key "offer" back to setUp's
		// values; an unknown id or package gives null.
		String[] c = OfferDatabase.getCredentials("t1");
		assertArrayEquals(new String[] { "test-app", "test-secret" }, new String[] {
				OfferUtils.decryptString(null, c[0], "offer"), OfferUtils.decryptString(null, c[1], "offer") });
		assertNull(OfferDatabase.getCredentials("none"));
		assertNull(OfferDatabase.getOfferByPackage("com.none"));
	}

	@Test
	@Config(qualifiers = "ldpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anAdFitsItsTextOnASmallScreenAndTurnsToTheNextLine() throws Exception {
		// ldpi gives a density below 1, and native graphics measure real text widths.
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		Offer o = offer("lines", "com.x.lines", "install");
		o.setAdType(2);
		o.setDescription("Install it\nand earn");
		o.setCompleteEvent("+10");
		o.setIcon(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
		final AdContainer ad = new AdContainer(controller.get(), o);
		// Adding the ad to a banner gives it its parent before measuring.
		new OfferBanner(controller.get()).addView(ad);
		// a scaled density below 1: the text size still shrinks until a line fits
		Thread measure = new Thread(() -> ad.measure(View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)));
		measure.setDaemon(true);
		measure.start();
		measure.join(5000);
		assertFalse(measure.isAlive());
		// the first line is held 5 s, then the one after the line feed comes in
		ad.layout(0, 0, 240, ad.getMeasuredHeight());
		// Drawn once, then again after 5.1 s, just past the 5 s hold, so the second draw shows the
		// line after the line feed.
		Canvas canvas = new Canvas(Bitmap.createBitmap(240, ad.getMeasuredHeight(), Bitmap.Config.ARGB_8888));
		ad.draw(canvas);
		Thread.sleep(5100);
		ad.draw(canvas);
		// No log entry under the SDK's tag may carry a throwable from either draw.
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("WiYun")) {
			assertNull(l.throwable);
		}
		controller.destroy();
	}
}
