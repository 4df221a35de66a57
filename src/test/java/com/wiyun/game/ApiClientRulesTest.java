/*
 * Exercises ApiClient's request rules against a fresh GameServer in each test. It covers signing
 * with a secret, caching of repeated GET answers, re-sending a request refused while signed out,
 * retrying after a failed connection, and delivery of responses to both listener kinds. Responses
 * reach the test through EventCenter, whose listener appends them to a list. next waits until that
 * list holds a given count and returns that entry, so responses are read in arrival order.
 * Sign-in, the secret, the key and the waiting helpers come from GameJobsTest.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.robolectric.RobolectricTestRunner;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventCenter;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.event.ResponseListener;
import com.wiyun.game.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientRulesTest {
	GameServer server;
	/**
	 * Filled from callback threads, so every add and read by index relies on the lock and on
	 * next's wait.
	 */
	final List<ApiResponse> got = new ArrayList<ApiResponse>();
	final EventListener collector = new EventListener() {
		public void onEvent(ApiResponse response) {
			synchronized (got) {
				got.add(response);
			}
		}
	};

	@Before
	public void setUp() throws Exception {
		server = GameJobsTest.freshService();
	}

	/**
	 * count is 1-based: next(3) waits for three responses and returns the third.
	 */
	ApiResponse next(int count) throws Exception {
		GameJobsTest.awaitCount(got, count);
		return got.get(count - 1);
	}

	@Test
	public void requestsSignedWithAnotherSecretAreRefused() throws Exception {
		// A wrong secret leaves the client signed out and the right one signs it in, so requests
		// are checked against the secret.
		GameJobsTest.signIn("not-the-secret");
		assertFalse(WiGame.isLoggedIn());
		GameJobsTest.signIn(GameJobsTest.SECRET);
		assertTrue(WiGame.isLoggedIn());
	}

	@Test
	public void getAnswersAreCachedUntilAnotherRequestButTheAppConfigIsNot() throws Exception {
		GameJobsTest.signIn(GameJobsTest.SECRET);
		EventCenter.getInstance().addListener(collector);
		// Hit counts are compared with this baseline rather than taken as absolute values.
		int before = server.hits("/user/info");
		ApiClient.getUserInfo(WiGame.getMyId());
		next(1);
		// The repeated call is answered from the cache: the id still comes back, yet the server
		// counts one hit.
		ApiClient.getUserInfo(WiGame.getMyId());
		assertEquals(WiGame.getMyId(), ((JSONObject) next(2).body).getString("id"));
		assertEquals(before + 1, server.hits("/user/info"));
		// After this other request the server count grows by three in all, so the refetch was not
		// served from the cache and shows the new share_status.
		ApiClient.updateUserSettings(false, true);
		next(3);
		ApiClient.getUserInfo(WiGame.getMyId());
		assertEquals("true", ((JSONObject) next(4).body).getString("share_status"));
		assertEquals(before + 3, server.hits("/user/info"));

		// Two identical config calls make two hits.
		int config = server.hits("/app/config");
		ApiClient.getAppConfig(GameJobsTest.KEY);
		next(5);
		ApiClient.getAppConfig(GameJobsTest.KEY);
		next(6);
		assertEquals(config + 2, server.hits("/app/config"));
	}

	@Test
	public void aScoreRefusedBeforeTheSignInIsSentAgainOnceSignedIn() throws Exception {
		GameJobsTest.signIn("not-the-secret");
		// The failed sign-in leaves the client signed out; storing the right secret afterwards
		// lets the later login succeed.
		DeviceInfo.secret = GameJobsTest.SECRET;
		EventCenter.getInstance().addListener(collector);
		// While signed out, the submit comes back as 401 with failed set and the body "not signed
		// in".
		long callId = ApiClient.submitScore("retry", 42, null, null, 0, 0);
		ApiResponse refused = next(1);
		assertEquals(401, refused.statusCode);
		assertTrue(refused.failed);
		assertEquals("not signed in", refused.body);
		// After login the refused submit goes out again; the loop skips other responses until
		// eventId 17 arrives with the same callId.
		ApiClient.login(null, true);
		ApiResponse submitted = null;
		for (int n = 2; submitted == null; n++) {
			ApiResponse r = next(n);
			submitted = r.eventId == 17 && r.callId == callId ? r : null;
		}
		assertFalse(submitted.failed);
		assertEquals(42, ((JSONObject) submitted.body).getInt("best"));
	}

	@Test
	public void a401ThatArrivesAfterTheSignInIsSentAgainWithTheSession() throws Exception {
		GameJobsTest.signIn("not-the-secret");
		DeviceInfo.secret = GameJobsTest.SECRET;
		EventCenter.getInstance().addListener(collector);
		// a service that refuses the request only once the sign-in is done
		final CountDownLatch received = new CountDownLatch(1), signedIn = new CountDownLatch(1);
		// Port 0 on loopback lets the system pick a free port.
		HttpServer late = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		late.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				received.countDown();
				try {
					signedIn.await();
				} catch (InterruptedException e) {
				}
				byte[] out = "{\"msg\":\"not signed in\"}".getBytes("UTF-8");
				ex.sendResponseHeaders(401, out.length);
				ex.getResponseBody().write(out);
				ex.close();
			}
		});
		late.start();
		// Only this request goes to the late server; the port is set back before login so the
		// sign-in and the re-send reach GameServer.
		WiGame.port = String.valueOf(late.getAddress().getPort());
		ApiClient.getUserInfo(null);
		assertTrue(received.await(10, TimeUnit.SECONDS));
		WiGame.port = String.valueOf(GameServer.PORT);
		ApiClient.login(null, true);
		ApiResponse signIn = next(1);
		// The first response must be eventId 6 before the latch lets the 401 out, so the refusal
		// arrives after the sign-in.
		assertEquals(6, signIn.eventId);
		signedIn.countDown();
		ApiResponse again = null;
		// Waits for a successful eventId 19 response; its id shows the re-sent request carried the
		// session.
		for (int n = 2; again == null; n++) {
			ApiResponse r = next(n);
			again = r.eventId == 19 && !r.failed ? r : null;
		}
		late.stop(0);
		assertEquals(WiGame.getMyId(), ((JSONObject) again.body).getString("id"));
	}

	@Test
	public void aRequestThatCannotConnectFailsAndCanBeRetried() throws Exception {
		GameJobsTest.signIn(GameJobsTest.SECRET);
		EventCenter.getInstance().addListener(collector);
		// Nothing listens on port 1, so the call fails to connect and comes back as 501 with a
		// fixed message.
		WiGame.port = "1";
		ApiClient.getUserInfo(WiGame.getMyId());
		ApiResponse failed = next(1);
		assertEquals(501, failed.statusCode);
		assertEquals("Cannot connect to the server", failed.body);
		WiGame.port = String.valueOf(GameServer.PORT);
		// retryPending(19) sends the held request again under the same callId.
		ApiClient.retryPending(19);
		ApiResponse retried = next(2);
		assertFalse(retried.failed);
		assertEquals(WiGame.getMyId(), ((JSONObject) retried.body).getString("id"));
		assertEquals(failed.callId, retried.callId);
	}

	@Test
	public void responsesReachBothKindsOfListenersUntilRemoved() throws Exception {
		GameJobsTest.signIn(GameJobsTest.SECRET);
		final List<ApiResponse> got2 = new ArrayList<ApiResponse>();
		ResponseListener second = new ResponseListener() {
			public void onResponse(ApiResponse response) {
				synchronized (got2) {
					got2.add(response);
				}
			}
		};
		EventCenter.getInstance().addListener(collector);
		EventCenter.getInstance().addListener(second);
		// The heartbeat's response, eventId 7, reaches the EventListener and the ResponseListener
		// as the same object.
		ApiClient.heartBeat();
		assertEquals(7, next(1).eventId);
		GameJobsTest.awaitCount(got2, 1);
		assertEquals(got.get(0), got2.get(0));
		// After removal only collector hears; an unknown user yields a failed 404 with body "not
		// found".
		EventCenter.getInstance().removeListener(second);
		ApiClient.getUserInfo("no-such-user");
		ApiResponse missing = next(2);
		assertTrue(missing.failed);
		assertEquals(404, missing.statusCode);
		assertEquals("not found", missing.body);
		assertEquals(1, got2.size());
	}
}
