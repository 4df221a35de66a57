/*
 * Drives SnowWorld directly, without taps. passRound empties the flakes and sets the counters a
 * finished round would have, then a single update grades the round and builds the next level. The
 * tests read the grade, the new level's flake counts and flags, and the values the level change
 * writes to the preferences.
 */
package com.pelvolix.snow.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvolix.snow.Launcher;
import com.pelvolix.snow.common.PreferencesConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The level table and the grading of a cleared round. */
@RunWith(RobolectricTestRunner.class)
public class SnowWorldTest {
	Launcher launcher = new Launcher();
	PreferencesConfig salad = new PreferencesConfig();

	/** Ends a round in which the touch has been used, no flake is left in play and leftflower is reached. */
	SnowWorld passRound(SnowWorld world, int whitesPlaced, int whitesCleared) {
		// An empty list with the touch used and leftflower at 0 is what lets one update treat the
		// round as over.
		world.snows.clear();
		world.touchedflag = true;
		world.leftflower = 0;
		world.flowerNumPre = whitesPlaced;
		world.snowWhiteCom = whitesCleared;
		world.update();
		return world;
	}

	int whites(SnowWorld world) {
		int count = 0;
		for (Snowflake snow : world.snows) if (snow.type == Snowflake.TYPE_WHITE) count++;
		return count;
	}

	@Test
	public void gradingCountsTheWhitesLeft() {
		SnowWorld world = new SnowWorld();
		// With 12 whites placed, 3 left grades 3, 2 left grades 2, 1 left grades 1 and none left
		// grades 0.
		assertEquals(3, passRound(world, 12, 9).levelCompleteType);
		assertEquals(2, passRound(world, 12, 10).levelCompleteType);
		assertEquals(1, passRound(world, 12, 11).levelCompleteType);
		assertEquals(0, passRound(world, 12, 12).levelCompleteType);
		assertTrue(world.levelComplete);
	}

	@Test
	public void eachLevelSetsItsFlakesAndClears() {
		// Level 1 gets 7 whites, leftNum and leftflower of 2, and flowerNumPre records the 7
		// placed; luckyle stores the level reached.
		SnowWorld world = passRound(new SnowWorld(), 5, 5);
		assertEquals(1, world.levelNum);
		assertEquals(7, whites(world));
		assertEquals(2, world.leftNum);
		assertEquals(2, world.leftflower);
		assertEquals(7, world.flowerNumPre);
		assertEquals("1", salad.get("luckyle"));

		// Reaching level 10 builds 34 whites with leftNum 20 and flags the lucky dialog.
		world.levelNum = 9;
		passRound(world, 5, 5);
		assertEquals(34, whites(world));
		assertEquals(20, world.leftNum);
		assertTrue(world.showinlucky);

		// Reaching level 20 sets leftNum to 45 and flags shownoad.
		world.levelNum = 19;
		passRound(world, 5, 5);
		assertEquals(45, world.leftNum);
		assertTrue(world.shownoad);

		// Level 81 has 20 whites and leftNum 18.
		world.levelNum = 80;
		passRound(world, 5, 5);
		assertEquals(20, whites(world));
		assertEquals(18, world.leftNum);
	}

	@Test
	public void levelTenOpensTheWheelOnlyTheFirstTime() {
		// A stored luckyle already above 10 keeps level ten from flagging the wheel and from
		// lowering the stored value.
		salad.put("luckyle", "12");
		SnowWorld world = new SnowWorld();
		world.levelNum = 9;
		passRound(world, 5, 5);
		assertFalse(world.showinlucky);
		assertEquals("12", salad.get("luckyle"));
	}

	@Test
	public void aRoundThatClearsTooFewCostsALifeAndReplaysTheLevel() {
		SnowWorld world = passRound(new SnowWorld(), 5, 5);
		world.snows.clear();
		world.touchedflag = true;
		// With one flake still owed and none left in play, the round fails: a life goes, the level
		// is rebuilt with 7 whites, and snowRN resets to 0.
		world.leftflower = 1;
		world.snowRN = 1;
		world.snowWhiteCom = 1;
		world.update();
		assertEquals(4, world.life);
		assertEquals(1, world.levelNum);
		assertEquals(7, whites(world));
		assertEquals(2, world.leftflower);
		assertEquals(0, world.snowRN);
		// the replay clears 5 of its 7 whites: 2 left
		world.snows.clear();
		world.touchedflag = true;
		world.leftflower = 0;
		// snowWhiteCom keeps its earlier total, so the replay's five cleared whites are added to
		// it.
		world.snowWhiteCom += 5;
		world.update();
		assertEquals(2, world.levelCompleteType);
	}

	@Test
	public void everyTenThousandPointsFromSixtyThousandGiveOneLucky() {
		// lucky starts at 0, and 59950 is below the first 60000 step, so nothing is given.
		salad.put("lucky", "0");
		SnowWorld world = new SnowWorld();
		world.generateLevel();
		world.score = 59950;
		world.update();
		assertEquals("0", salad.get("lucky"));
		// 80000 is past both the 60000 and 70000 steps; two updates run before the stored count is
		// read.
		world.score = 80000;
		world.update();
		world.update();
		assertEquals("2", salad.get("lucky"));
	}
}
