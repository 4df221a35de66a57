/*
 * Starts the offer server and the game, opens the shop and tries to buy with offer coins, first
 * with none and then after the server awards some.
 */
package com.pelvolix.snow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvolix.snow.common.PreferencesConfig;
import com.wiyun.offer.DeviceInfo;
import com.wiyun.offer.server.OfferServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shop through the launcher pays with the offer wall's coins, which a new player has none of. */
@RunWith(RobolectricTestRunner.class)
public class OfferShopTest {
	@Test
	public void aColourIsBoughtOnlyWithCoinsTheServerHolds() throws Exception {
		OfferServer.start();
		Launcher launcher = new Launcher();
		// Polls up to 300 times at 10 ms, about 3 s, until wiCon reports true; the assert below
		// fails the test if it never does.
		for (int i = 0; i < 300 && !launcher.activity.wiCon(); i++) {
			Thread.sleep(10);
		}
		assertTrue(launcher.activity.wiCon());
		launcher.tap(410, 320);
		launcher.frames(30);
		PreferencesConfig salad = new PreferencesConfig();
		String black = salad.get("bk");

		// With no coins the purchase leaves bk unchanged and ljxf at 0.
		launcher.tap(209, 381);
		assertEquals(black, salad.get("bk"));
		assertEquals("0", salad.get("ljxf"));

		OfferServer.start().award(DeviceInfo.getDeviceUuid(), 20);
		launcher.tap(209, 381);
		// The 20 awarded coins pay for it: bk rises by 50 and ljxf records 20 spent.
		assertEquals(Integer.parseInt(black) + 50 + "", salad.get("bk"));
		assertEquals("20", salad.get("ljxf"));

		// the 20 coins are spent
		launcher.tap(209, 381);
		assertEquals(Integer.parseInt(black) + 50 + "", salad.get("bk"));
	}
}
