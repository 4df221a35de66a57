/*
 * Tests the local cache in the wiyun.db SQLite file, which holds scores, achievements, challenge
 * results and high scores, together with the CacheSubmitter that sends pending rows once signed
 * in. setUp first waits for any submitter still running, then starts a fresh GameServer and signs
 * in; the sign-in starts a submitter of its own, which is awaited as well. Tests open
 * GameDatabase, write rows, and then check the server's hit counts, the rows left and the boards
 * returned through ApiClient. answer feeds a CacheSubmitter a made-up response by pointing its
 * private cursor at the first pending row through reflection. Responses are gathered from
 * EventCenter through collect.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;
import android.widget.TextView;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventCenter;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.model.ChallengeResult;
import com.wiyun.game.model.entity.Achievement;
import com.wiyun.game.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
	GameServer server;

	@Before
	public void setUp() throws Exception {
		// Waiting first keeps threads from an earlier test off this test's server and database.
		awaitSubmitters();
		server = GameJobsTest.freshService();
		signIn();
	}

	/** Signs in (which starts a CacheSubmitter) and waits until that submitter is done. */
	static void signIn() throws Exception {
		GameJobsTest.signIn(GameJobsTest.SECRET);
		assertTrue(WiGame.isLoggedIn());
		awaitSubmitters();
	}

	/** Waits for the requests under way (the sign-in's answer starts the submitter), then for the submitters. */
	static void awaitSubmitters() throws Exception {
		// The HTTP thread is joined first because its answer may start the Cache Committer; each
		// join waits up to ten seconds, and a thread still alive fails the test.
		for (String name : new String[] { "WiGame HTTP thread", "Cache Committer" }) {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (name.equals(t.getName())) {
					t.join(10000);
					assertFalse(name + " stalls", t.isAlive());
				}
			}
		}
	}

	static int count(Cursor c) {
		// Closes the cursor after counting, so callers can count a query inline.
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void theCacheKeepsRowsAcrossOpensAndClosesWhenTheLastReferenceGoes() throws Exception {
		// Two opens and one close leave one reference, so the database stays open for the saves
		// below.
		GameDatabase.open(WiGame.filesDir);
		GameDatabase.open(WiGame.filesDir);
		GameDatabase.closeDatabase();
		assertTrue(GameDatabase.savePendingScore(new WiGame.PendingScore("snow", 5, null, 0, 0)));
		assertTrue(GameDatabase.saveAchievement(new WiGame.AchievementRecord("first-snow")));
		// Saving the same achievement twice still leaves one row, as the count after reopening
		// shows.
		assertTrue(GameDatabase.saveAchievement(new WiGame.AchievementRecord("first-snow")));
		assertTrue(GameDatabase.saveChallengeResult(new ChallengeResult(WiGame.getMyId(), "ctu-1", 7, 1, null)));
		GameDatabase.saveHighScore("snow", 70);
		// This close drops the last reference, and a query then throws NullPointerException.
		GameDatabase.closeDatabase();
		try {
			GameDatabase.queryPendingScores();
			fail("closed after the last reference");
		} catch (NullPointerException expected) {
		}
		// Reopening reads back every row saved before, so the data outlives the handle.
		GameDatabase.open(WiGame.filesDir);
		assertEquals(1, count(GameDatabase.queryPendingScores()));
		assertTrue(GameDatabase.hasAchievement("first-snow"));
		assertEquals(1, count(GameDatabase.queryAchievements()));
		assertEquals(1, count(GameDatabase.queryChallengeResults()));
		assertEquals(70, GameDatabase.getHighScore("snow"));
		SQLiteDatabase file = SQLiteDatabase.openDatabase(new File(WiGame.filesDir, "wiyun.db").getPath(), null, 0);
		// The file's user version is 5.
		assertEquals(5, file.getVersion());
		file.close();
		GameDatabase.closeDatabase();
	}

	@Test
	public void cachedRowsAreSubmittedOnceTheServerIsUpAndBrokenRowsAreNot() throws Exception {
		GameDatabase.open(WiGame.filesDir);
		GameDatabase.savePendingScore(new WiGame.PendingScore("cache", 4343, null, 0, 0));
		GameDatabase.savePendingScore(new WiGame.PendingScore("cache", 4242, new byte[] { 9 }, 1.5, 2.5));
		GameDatabase.saveAchievement(new WiGame.AchievementRecord("cached-snow"));
		GameDatabase.saveChallengeResult(new ChallengeResult(WiGame.getMyId(), "ctu-7", 77, 2, new byte[] { 7 }));
		// a row changed after it was signed
		SQLiteDatabase other = SQLiteDatabase.openDatabase(new File(WiGame.filesDir, "wiyun.db").getPath(), null, 0);
		// Rewriting the 4343 row through a second connection leaves it unmatched by its signature;
		// the board later lists only 4242.
		ContentValues cv = new ContentValues();
		cv.put("score", 99999);
		assertEquals(1, other.update("score", cv, "score=?", new String[] { "4343" }));
		other.close();
		// Baselines, so each category's sends can be counted.
		int scores = server.hits("/score"), results = server.hits("/challenge/result"), achievements = server.hits("/achievement");

		// the server is down: each category stops at its first row, which stays as it was
		WiGame.port = "1";
		new CacheSubmitter().start();
		awaitSubmitters();
		// One row per category remains; the score left is 4242 (column 3), and its fail count
		// (column 7) is still 0, so a failed connection is not counted as a failure.
		assertEquals(1, count(GameDatabase.queryPendingScores()));
		assertEquals(1, count(GameDatabase.queryPendingAchievements()));
		assertEquals(1, count(GameDatabase.queryChallengeResults()));
		Cursor c = GameDatabase.queryPendingScores();
		c.moveToFirst();
		assertEquals(4242, c.getInt(3));
		assertEquals(0, c.getInt(7));
		c.close();

		// up again: the next sign-in submits them all
		signIn();
		assertEquals(scores + 1, server.hits("/score"));
		assertEquals(results + 1, server.hits("/challenge/result"));
		assertEquals(achievements + 1, server.hits("/achievement"));
		assertEquals(0, count(GameDatabase.queryPendingScores()));
		assertEquals(0, count(GameDatabase.queryPendingAchievements()));
		assertEquals(0, count(GameDatabase.queryChallengeResults()));
		GameDatabase.closeDatabase();

		// Waiting again keeps the submitter's own responses out of the list that collect starts.
		awaitSubmitters();
		List<ApiResponse> got = collect();
		ApiClient.getGlobalScores(GameJobsTest.KEY, "cache", "A", 0, 10);
		GameJobsTest.awaitCount(got, 1);
		ApiClient.getAchievements(GameJobsTest.KEY, 0, 10);
		GameJobsTest.awaitCount(got, 2);
		// Responses are read by position, which holds because each call is awaited before the next
		// is made.
		JSONObject board = (JSONObject) got.get(0).body;
		JSONObject unlocked = (JSONObject) got.get(1).body;
		assertEquals(1, board.getJSONArray("scores").length());
		assertEquals(4242, board.getJSONArray("scores").getJSONObject(0).getInt("score"));
		assertTrue(unlocked.getJSONArray("list").toString().contains("\"achievement_id\":\"cached-snow\""));
	}

	@Test
	public void aScoreSubmittedWithoutAConnectionIsKeptAndSentAfterTheNextSignIn() throws Exception {
		WiGame.port = "1";
		// With port 1 SubmitScore cannot connect; the test waits for its hint to show the error.
		final TextView hint = (TextView) Robolectric.buildActivity(SubmitScore.class,
				new Intent().putExtra("leaderboard_id", "down").putExtra("score", 2222)).setup().get().findViewById(ResourceHelper.getId("wy_tv_hint"));
		GameJobsTest.await(new Callable<Boolean>() {
			public Boolean call() {
				return "Cannot connect to the server".equals(hint.getText().toString());
			}
		});
		// The next sign-in sends the kept score, which then appears on the "down" board.
		signIn();
		List<ApiResponse> got = collect();
		ApiClient.getGlobalScores(GameJobsTest.KEY, "down", "A", 0, 10);
		GameJobsTest.awaitCount(got, 1);
		assertEquals(2222, ((JSONObject) got.get(0).body).getJSONArray("scores").getJSONObject(0).getInt("score"));
	}

	static List<ApiResponse> collect() {
		final List<ApiResponse> got = new ArrayList<ApiResponse>();
		// Each call adds a listener that stays registered; the list fills from callback threads,
		// hence the lock.
		EventCenter.getInstance().addListener(new EventListener() {
			public void onEvent(ApiResponse response) {
				synchronized (got) {
					got.add(response);
				}
			}
		});
		return got;
	}

	/**
	 * Builds a failed response for the given event and status, with no body.
	 */
	static ApiResponse failure(int event, int status) {
		ApiResponse r = new ApiResponse();
		r.eventId = event;
		r.statusCode = status;
		r.failed = true;
		return r;
	}

	/** Answers the first pending row of the score (18) or achievement (47) cache; returns its fail count after, or -1 once it is gone. */
	static int answer(CacheSubmitter submitter, ApiResponse response) throws Exception {
		boolean score = response.eventId == 18;
		Cursor row = score ? GameDatabase.queryPendingScores() : GameDatabase.queryPendingAchievements();
		assertTrue(row.moveToFirst());
		// Pointing the submitter's private cursor at this row makes onEvent act on it as if it had
		// just sent it.
		field("cursor").set(submitter, row);
		submitter.onEvent(response);
		row.close();
		Cursor c = score ? GameDatabase.queryPendingScores() : GameDatabase.queryPendingAchievements();
		// Column 7 holds a score row's fail count, and column 5 an achievement row's.
		int fc = c.moveToFirst() ? c.getInt(score ? 7 : 5) : -1;
		c.close();
		return fc;
	}

	static Field field(String name) throws Exception {
		Field f = CacheSubmitter.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@Test
	public void failuresAreCountedUpToThreeA404DropsTheRowAndA500StopsTheCategory() throws Exception {
		GameDatabase.open(WiGame.filesDir);
		// The same sequence runs for scores (18) and achievements (47).
		for (int event : new int[] { 18, 47 }) {
			CacheSubmitter submitter = new CacheSubmitter();
			if (event == 18) {
				GameDatabase.savePendingScore(new WiGame.PendingScore("snow", 1, null, 0, 0));
			} else {
				GameDatabase.saveAchievement(new WiGame.AchievementRecord("snowman"));
			}
			// A 503 leaves the fail count at 0 and sets stopped, so the rest of the category
			// waits.
			assertEquals(0, answer(submitter, failure(event, 503)));
			assertEquals(true, field("stopped").get(submitter));
			// 400, 403 and 401 each add one failure up to 3, and the next 400 removes the row.
			assertEquals(1, answer(submitter, failure(event, 400)));
			assertEquals(2, answer(submitter, failure(event, 403)));
			assertEquals(3, answer(submitter, failure(event, 401)));
			assertEquals(-1, answer(submitter, failure(event, 400)));
			if (event == 18) {
				GameDatabase.savePendingScore(new WiGame.PendingScore("snow", 2, null, 0, 0));
			} else {
				GameDatabase.saveAchievement(new WiGame.AchievementRecord("snowman"));
			}
			// A 404 removes a fresh row at once, with no failures counted.
			assertEquals(-1, answer(submitter, failure(event, 404)));
		}
		GameDatabase.closeDatabase();
	}

	@Test
	public void rankingsTakeTheTopTenOfTheWeekMonthOrAllTime() throws Exception {
		Locale locale = Locale.getDefault();
		TimeZone zone = TimeZone.getDefault();
		// a week that starts on Monday, in a zone where it is afternoon now
		Locale.setDefault(Locale.UK);
		// GMT plus (14 minus the UTC hour) puts local time near 14:00; for example, at 20:00 UTC
		// the zone is GMT-6.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 14 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY))));
		try {
			Calendar day = Calendar.getInstance();
			day.set(Calendar.HOUR_OF_DAY, 0);
			day.set(Calendar.MINUTE, 0);
			day.set(Calendar.SECOND, 0);
			day.set(Calendar.MILLISECOND, 0);
			Calendar week = (Calendar) day.clone();
			// Steps back to Monday midnight of this week, matching the UK week.
			while (week.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
				week.add(Calendar.DAY_OF_MONTH, -1);
			}
			// day becomes midnight on the first of the month.
			day.set(Calendar.DAY_OF_MONTH, 1);
			long w = week.getTimeInMillis(), m = day.getTimeInMillis(), minute = 60000;
			// One minute either side of each boundary, plus now; for example, w - minute falls in
			// last week and must be left out of W.
			long[] times = { w - minute, w + minute, m - minute, m + minute, System.currentTimeMillis() };
			GameDatabase.open(WiGame.filesDir);
			List<Integer> all = new ArrayList<Integer>(), weekly = new ArrayList<Integer>(), monthly = new ArrayList<Integer>();
			for (int i = 0; i < 12; i++) {
				// Scores 105 to 111 get times i days after the epoch, outside this week and month;
				// all twelve scores count for A.
				long time = i < times.length ? times[i] : 86400000L * i;
				WiGame.PendingScore s = new WiGame.PendingScore("rank", 100 + i, null, 0, 0);
				s.time = time;
				GameDatabase.savePendingScore(s);
				all.add(s.score);
				if (time >= w) {
					weekly.add(s.score);
				}
				if (time >= m) {
					monthly.add(s.score);
				}
			}
			// A score on another board must not appear in the "rank" results.
			GameDatabase.savePendingScore(new WiGame.PendingScore("other", 500, null, 0, 0));
			// Later scores are higher, so reversing the save order gives descending order.
			Collections.reverse(all);
			Collections.reverse(weekly);
			Collections.reverse(monthly);
			// All time gives the top ten of the twelve: 111 down to 102.
			assertEquals(all.subList(0, 10), ranking("A", false));
			assertEquals(weekly, ranking("W", false));
			assertEquals(monthly, ranking("M", false));
			Collections.reverse(weekly);
			// With asc set, the weekly scores come back in saved order.
			assertEquals(weekly, ranking("W", true));
			GameDatabase.closeDatabase();
		} finally {
			// Restores the defaults so later tests see the usual week and time zone.
			Locale.setDefault(locale);
			TimeZone.setDefault(zone);
		}
	}

	static List<Integer> ranking(String period, boolean asc) {
		List<Integer> scores = new ArrayList<Integer>();
		Cursor c = GameDatabase.queryScoreRanking("rank", period, asc);
		while (c.moveToNext()) {
			// Column 3 holds the score here as in the pending-score cursor.
			scores.add(c.getInt(3));
		}
		c.close();
		return scores;
	}

	@Test
	public void achievementsAndChallengesGoThroughApiClientAndTheChallengeScreenShowsItsIcon() throws Exception {
		List<ApiResponse> got = collect();
		// The unlock is awaited alone first, so the achievements list fetched next includes it.
		ApiClient.unlockAchievement("first-snow");
		GameJobsTest.awaitCount(got, 1);
		ApiClient.getAchievements(GameJobsTest.KEY, 0, 10);
		ApiClient.acceptChallenge("ctu-3");
		ApiClient.submitChallengeResult("ctu-3", 1, 300, null);
		// Arrival order is not relied on, so the event ids are sorted before they are compared.
		GameJobsTest.awaitCount(got, 4);
		List<Integer> events = new ArrayList<Integer>();
		for (ApiResponse r : got) {
			assertFalse(r.eventId + " " + r.body, r.failed);
			events.add(r.eventId);
			if (r.eventId == 43) {
				JSONArray list = ((JSONObject) r.body).getJSONArray("list");
				List<Achievement> achievements = new ArrayList<Achievement>();
				for (int i = 0; i < list.length(); i++) {
					achievements.add(new Achievement(list.getJSONObject(i).getString("achievement_id")));
				}
				// Builds Achievement objects from the list response and stores them in
				// GameDataCache so findAchievement can be checked.
				GameDataCache.setAchievements(achievements);
			}
		}
		Collections.sort(events);
		assertEquals("[43, 46, 49, 58]", events.toString());
		assertNotNull(GameDataCache.findAchievement("first-snow"));
		assertNull(GameDataCache.findAchievement("no-such"));

		final SendChallenge screen = Robolectric.buildActivity(SendChallenge.class, new Intent()
				.putExtra("challenge_definition_id", "beat-me").putExtra("to_user_ids", WiGame.getMyId()).putExtra("score", 300))
				.setup().get();
		final ImageView icon = (ImageView) screen.findViewById(ResourceHelper.getId("wy_iv_icon"));
		// Waits for the icon to load, then checks the title built from the definition id.
		GameJobsTest.await(new Callable<Boolean>() {
			public Boolean call() {
				return icon.getDrawable() != null;
			}
		});
		assertEquals("Challenge beat-me", ((TextView) screen.findViewById(ResourceHelper.getId("wy_tv_challenge_name"))).getText().toString());
		int sent = server.hits("/challenge");
		// The button sends one /challenge request and finishes the screen.
		screen.findViewById(ResourceHelper.getId("wy_b_challenge")).performClick();
		GameJobsTest.await(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		assertEquals(sent + 1, server.hits("/challenge"));
	}
}
