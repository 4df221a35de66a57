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
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventCenter;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.net.ResponseCache;
import com.wiyun.game.server.GameServer;

import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
	static final String KEY = "snow-app-key", SECRET = "snow-app-secret";
	GameServer server;

	@Before
	public void setUp() throws Exception {
		server = GameServer.start();
		EventCenter.getInstance().clear();
		ResponseCache.clear();
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.call());
	}

	static void signIn(String secret) throws Exception {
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
		assertEquals("Player " + WiGame.getMyId(), WiGame.getCurrentUser().getName());
	}
}
