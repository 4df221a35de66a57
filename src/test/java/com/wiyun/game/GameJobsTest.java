/*
 * Robolectric tests that drive the game SDK against a local GameServer, each starting from
 * freshService in setUp so no listener, cached answer or pending request from an earlier test is
 * seen. The static helpers await, signIn, launch and next let asynchronous sign-in and network
 * answers arrive, then hand over to the screen the launcher started. await does this by running
 * the main looper and the real clock forward together. The tests cover sign-in, score submission
 * and rank, leaderboard blob download and its failure, Home's broadcasts, and the event id each
 * ApiClient answer is dispatched with.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvolix.snow.Launcher;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventCenter;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.net.ResponseCache;
import com.wiyun.game.server.GameServer;

import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
	/**
	 * App key and secret passed to WiGame.init by signIn; the other test classes reuse them.
	 */
	static final String KEY = "snow-app-key", SECRET = "snow-app-secret";
	/**
	 * Set by setUp before each test; tests read its hit counters to tell whether a request reached
	 * a path.
	 */
	GameServer server;

	/** The running stand-in, with no listener, cached answer or failed request of an earlier test left. */
	static GameServer freshService() throws Exception {
		EventCenter.getInstance().clear();
		ResponseCache.clear();
		// Event ids 0 to 99 are cleared, which covers every id these tests expect (the highest is
		// 97).
		for (int event = 0; event < 100; event++) {
			ApiClient.removePending(event);
		}
		return GameServer.start();
	}

	@Before
	public void setUp() throws Exception {
		server = freshService();
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	static void await(Callable<Boolean> condition) throws Exception {
		// Each round runs 20 ms of main-looper time and also sleeps 20 ms so background threads
		// can deliver answers; 500 rounds give about 10 s before giving up.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		// The condition is checked once more after the loop, so one met on the last round still
		// passes.
		assertTrue("timed out", condition.call());
	}

	static void signIn(String secret) throws Exception {
		// init signs in asynchronously; the wait only ends when sign-in stops, whether or not it
		// succeeded, so callers check the outcome themselves.
		WiGame.init(RuntimeEnvironment.getApplication(), KEY, secret);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !WiGame.isLoggingIn();
			}
		});
	}

	@Test
	public void initSignsTheDeviceInAndKeepsTheSession() throws Exception {
		signIn(SECRET);
		assertTrue(WiGame.isLoggedIn());
		assertNotNull(WiGame.getSessionKey());
		// The server is expected to name a new device user "Player " followed by its id.
		assertEquals("Player " + WiGame.getMyId(), WiGame.getCurrentUser().getName());
	}

	/** The launcher, started as the system does, once its sign-in is done. */
	static Launcher launch() throws Exception {
		// Unlike signIn, this waits for isLoggedIn, so a failed sign-in ends in the "timed out"
		// assertion.
		Launcher launcher = new Launcher();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return WiGame.isLoggedIn();
			}
		});
		return launcher;
	}

	static <T extends Activity> T next(Launcher launcher, Class<T> screen) {
		// getNextStartedActivity takes the intent off Robolectric's queue; if nothing was started
		// it is null and the next line throws.
		Intent intent = shadowOf(launcher.activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The screen is built from the launcher's own intent, so it gets the extras the launcher
		// put in.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void popWiSubmitsTheStoredScoreAndShowsTheRankAndPortrait() throws Exception {
		Launcher launcher = launch();
		// A stored high score of 2000000000, near Integer.MAX_VALUE (2147483647), which the submit
		// screen must show digit for digit.
		launcher.activity.getSharedPreferences("salad.bar", Context.MODE_PRIVATE).edit().putInt("highscores", 2000000000).commit();
		launcher.activity.popWi();
		launcher.frames(1);
		final SubmitScore screen = next(launcher, SubmitScore.class);
		assertEquals("2000000000", ((TextView) screen.findViewById(ResourceHelper.getId("wy_tv_score"))).getText().toString());
		// The rank hint is only checked once the portrait has loaded, so it is read after the
		// answers are in.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return screen.portraitView.getDrawable() != null;
			}
		});
		assertEquals("Score submitted, your rank is 1",
				((TextView) screen.findViewById(ResourceHelper.getId("wy_tv_hint"))).getText().toString());
	}

	@Test
	public void enterinShowsTheSubmittedScoreAndDownloadsItsBlob() throws Exception {
		Launcher launcher = launch();
		// The count is taken first so the wait is for exactly one more /score request, whatever
		// earlier tests sent.
		final int before = server.hits("/score");
		ApiClient.submitScore("snow", 1000001, new byte[] { 1, 2, 3 }, null, 0, 0);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return server.hits("/score") == before + 1;
			}
		});
		launcher.activity.enterin();
		launcher.frames(1);
		final Home home = next(launcher, Home.class);
		final ListView list = home.listViews[0];
		await(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		String mine = null;
		int row = 0;
		// The loop stops after the first match but has already incremented row, so row - 1 is the
		// matching position: a match at row 0 leaves row at 1.
		for (; row < list.getAdapter().getCount() && mine == null; row++) {
			String line = (String) list.getAdapter().getItem(row);
			// The row must end with the player name, two spaces and the score.
			mine = line.endsWith("Player " + WiGame.getMyId() + "  1000001") ? line : null;
		}
		assertNotNull(mine);
		list.performItemClick(null, row - 1, row - 1);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return home.isFinishing();
			}
		});
		// The bytes submitted with the score must come back as the result's "blob" extra.
		assertEquals("[1, 2, 3]", java.util.Arrays.toString(shadowOf(home).getResultIntent().getByteArrayExtra("blob")));
	}

	@Test
	public void aBlobThatCannotBeFetchedEndsTheLoadingAndTellsThePlayer() throws Exception {
		signIn(SECRET);
		// Home is built directly with the "snow" leaderboard rather than through the launcher.
		final Home home = Robolectric.buildActivity(Home.class, new Intent().putExtra("leaderboard_id", "snow")).setup().get();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return home.listViews[0].getAdapter() != null;
			}
		});
		ApiResponse board = new ApiResponse();
		board.eventId = 10;
		board.body = new JSONObject().put("scores", new org.json.JSONArray().put(new JSONObject().put("id", "1").put("blob_url", "http://127.0.0.1:1/blob")));
		home.onEvent(board);
		// Runs the posted list update so the row exists before it is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		home.listViews[0].performItemClick(null, 0, 0);
		// The click shows the loading view at once, before the download has ended.
		assertEquals(View.VISIBLE, home.loadingView.getVisibility());
		await(new Callable<Boolean>() {
			public Boolean call() {
				return home.loadingView.getVisibility() == View.GONE;
			}
		});
		assertEquals("The score's data could not be downloaded", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void homeFollowsTheSdkBroadcasts() throws Exception {
		signIn(SECRET);
		final Home home = Robolectric.buildActivity(Home.class, new Intent().putExtra("leaderboard_id", "snow")).setup().get();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return home.listViews[0].getAdapter() != null;
			}
		});
		// an achievement image downloaded for the first time has no bitmap cached yet
		home.sendBroadcast(new Intent("com.wiyun.game.IMAGE_DOWNLOADED").putExtra("image_id", "ach_1"));
		shadowOf(Looper.getMainLooper()).idle();
		// RELOAD must load its url into the web view and make that view visible.
		home.sendBroadcast(new Intent("com.wiyun.game.RELOAD").putExtra("url", "http://127.0.0.1:18082/wigame/"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://127.0.0.1:18082/wigame/", shadowOf(home.webView).getLastLoadedUrl());
		assertEquals(View.VISIBLE, home.webView.getVisibility());
		// after a reset only the SDK's own listener is left: it still takes the user info in
		Object before = WiGame.getCurrentUser();
		home.sendBroadcast(new Intent("com.wiyun.game.RESET"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
		// The user object is compared by identity, so the wait ends only when a new object arrives
		// from this request's answer.
		ApiClient.getUserInfo(WiGame.getMyId());
		final Object old = before;
		await(new Callable<Boolean>() {
			public Boolean call() {
				return WiGame.getCurrentUser() != old;
			}
		});
	}

	@Test
	public void userInfoConfigAndBindingAnswersAreDispatchedWithTheirEventIds() throws Exception {
		signIn(SECRET);
		// Filled on the thread that dispatches events, so it is only touched under its own lock,
		// as awaitCount also does.
		final List<ApiResponse> got = new ArrayList<ApiResponse>();
		EventCenter.getInstance().addListener(new EventListener() {
			public void onEvent(ApiResponse response) {
				synchronized (got) {
					got.add(response);
				}
			}
		});
		// Eight calls whose answers may arrive in any order; the event ids are sorted before
		// comparing.
		ApiClient.updateUserSettings(true, false);
		ApiClient.updateLocation(31.5, 121.25);
		ApiClient.updatePortraitUrl("http://127.0.0.1:18082/wiapi/portrait?user_id=0");
		ApiClient.enableAccountRetrieval("me@example.org", "555", "secret1", "secret1");
		ApiClient.getAppConfig(KEY);
		ApiClient.heartBeat();
		ApiClient.bindByUsername("snowfan", "f", false);
		ApiClient.bindByEmailMobilePassword("me@example.org", "555", "secret1");
		awaitCount(got, 8);
		// Asked only after the first eight answers, so the user info reflects the settings,
		// location and bindings.
		ApiClient.getUserInfo(WiGame.getMyId());
		ApiClient.checkBoundUsers();
		awaitCount(got, 10);
		// Each of the last two calls is awaited alone, so got.get(10) answers the unbinding and
		// got.get(11) answers getBoundUsers.
		ApiClient.unbindAccount("me@example.org");
		awaitCount(got, 11);
		ApiClient.getBoundUsers();
		awaitCount(got, 12);
		List<Integer> events = new ArrayList<Integer>();
		JSONObject user = null;
		for (ApiResponse r : got) {
			assertFalse(r.eventId + " " + r.body, r.failed);
			events.add(r.eventId);
			// Event 19 carries the user info whose fields are checked below.
			user = r.eventId == 19 ? (JSONObject) r.body : user;
		}
		java.util.Collections.sort(events);
		assertEquals("[1, 2, 3, 4, 5, 7, 8, 19, 20, 21, 23, 25]", events.toString());
		assertEquals("snowfan", user.getString("username"));
		assertEquals("31.5", user.getString("lat"));
		assertEquals("true", user.getString("share_location"));
		assertEquals("me@example.org", user.getString("email"));
		// the device's account is bound before the unbinding (4), and no longer after it (3)
		ApiResponse check = got.get(got.get(8).eventId == 4 ? 8 : 9);
		assertEquals(1, ((JSONObject) check.body).getJSONArray("users").length());
		assertEquals(0, ((JSONObject) got.get(11).body).getJSONArray("users").length());
	}

	/**
	 * Waits for at least n items, so an extra answer does not make it time out.
	 */
	static void awaitCount(final List<?> list, final int n) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (list) {
					return list.size() >= n;
				}
			}
		});
	}
}
