/*
 * Checks, on the launcher's engine, that Settings writes its fields to its external file and reads
 * them back in the same order. It also checks that a damaged file leaves each field read before
 * the bad line changed and the rest untouched. Last, it checks that PreferencesConfig keeps
 * strings in an encoded stored form, returns them decoded, and round-trips integers through putInt
 * and getInt.
 */
package com.pelvolix.snow.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.pelvolix.snow.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;

/** Settings' file and PreferencesConfig's encoding, on the launcher's engine. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
	Launcher launcher = new Launcher();

	@Test
	public void settingsReadBackInTheOrderTheyAreSaved() {
		// Every field gets a value unlike the reset values set after save, so a field that load
		// skipped would fail its assertion.
		Settings.first = false;
		Settings.soundEnabled = false;
		Settings.highscores = 1200;
		Settings.gamebg = 6;
		Settings.touchNum = 4;
		Settings.welcomeFlag = false;
		Settings.ye = 11;
		Settings.gr = 12;
		Settings.bl = 13;
		Settings.bk = 14;
		Settings.or = 15;
		Settings.pp = 16;
		Settings.save();
		// Overwriting every field after save means the assertions below can pass only if load
		// really read them from the file.
		Settings.first = Settings.soundEnabled = Settings.welcomeFlag = true;
		Settings.highscores = Settings.gamebg = Settings.touchNum = Settings.ye = Settings.gr = Settings.bl = 0;
		Settings.bk = Settings.or = Settings.pp = 0;
		Settings.load();
		assertFalse(Settings.first);
		assertFalse(Settings.soundEnabled);
		assertFalse(Settings.welcomeFlag);
		assertEquals(1200, Settings.highscores);
		assertEquals(6, Settings.gamebg);
		assertEquals(4, Settings.touchNum);
		// Joining the six counters into one string makes a swap of any two fields show up as a
		// single failure.
		assertEquals("11 12 13 14 15 16",
				Settings.ye + " " + Settings.gr + " " + Settings.bl + " " + Settings.bk + " " + Settings.or + " " + Settings.pp);
	}

	@Test
	public void aBrokenSettingsFileKeepsWhatWasReadBeforeTheFault() throws Exception {
		// write(false) replaces the file, so it holds only these four lines, and the fourth, where
		// gamebg would be read, is not a number.
		OutputStream out = Gdx.files.external(Settings.file).write(false);
		out.write("false\nfalse\n700\nsix\n".getBytes("UTF-8"));
		out.close();
		// The fields start opposite to the file's values; gamebg must still be 2 afterwards
		// because reading stops at the bad line.
		Settings.soundEnabled = true;
		Settings.highscores = 0;
		Settings.gamebg = 2;
		Settings.load();
		assertFalse(Settings.soundEnabled);
		assertEquals(700, Settings.highscores);
		assertEquals(2, Settings.gamebg);
	}

	@Test
	public void stringsAreStoredInBase64AndIntegersAsThey() {
		PreferencesConfig salad = new PreferencesConfig();
		salad.put("lucky", "12");
		// The raw preference holds the encoded text, while get returns the decoded value.
		assertEquals("MTI=", salad.getPreferences().getString("lucky"));
		assertEquals("12", salad.get("lucky"));
		// A non-ASCII name checks that multi-byte characters survive the encoding.
		salad.put("name", "雪花");
		assertEquals("雪花", salad.get("name"));
		// A key never written reads back as the empty string, not null.
		assertEquals("", salad.get("never"));
		salad.putInt("gamebg", 5);
		assertEquals(5, salad.getInt("gamebg"));
		// A fresh instance sees the value, so it lives in the shared preferences rather than in
		// the object.
		assertTrue(new PreferencesConfig().get("lucky").equals("12"));
	}
}
