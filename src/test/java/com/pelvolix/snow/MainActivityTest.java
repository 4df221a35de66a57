/*
 * Starts the game through Launcher and checks that it opens on the MS screen with the stored
 * values of a first run.
 */
package com.pelvolix.snow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvolix.snow.common.PreferencesConfig;
import com.pelvolix.snow.screen.MS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsOnTheMainMenuWithTheFirstStoredValues() {
		Launcher launcher = new Launcher();
		assertTrue(launcher.screen() instanceof MS);
		// A fresh install holds ljxf "0", ye "3" and luckyZero "false".
		PreferencesConfig salad = new PreferencesConfig();
		assertEquals("0", salad.get("ljxf"));
		assertEquals("3", salad.get("ye"));
		assertEquals("false", salad.get("luckyZero"));
	}
}
