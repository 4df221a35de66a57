/*
 * Plays the game end to end through taps and swipes on the Launcher, in screen pixels with y
 * pointing down. Results are read from screen fields, from the preferences the game persists and
 * from the dialogs and started intents that Robolectric records. startGame taps from the first
 * screen into a PlayScreen. tapLoneWhiteFlake rearranges the world so that one tap clears one
 * known flake, then runs frames so the round can finish. Values are compared through
 * PreferencesConfig, so the tests check what the game saved as well as its state in memory.
 */
package com.pelvolix.snow.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.badlogic.gdx.Gdx;
import com.pelvolix.snow.AssetLoader;
import com.pelvolix.snow.Launcher;
import com.pelvolix.snow.R;
import com.pelvolix.snow.common.PreferencesConfig;
import com.pelvolix.snow.common.Settings;
import com.wiyun.game.SubmitScore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

/** The game's jobs, played with taps on the launcher (screen pixels, y down). */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
	Launcher launcher = new Launcher();
	/**
	 * Reads the same preferences the game writes, so stored counters and flags can be checked or
	 * preset.
	 */
	PreferencesConfig salad = new PreferencesConfig();

	PlayScreen startGame() {
		// This point on the first screen starts a game; the cast fails if the tap opens anything
		// other than a PlayScreen.
		launcher.tap(677, 386);
		return (PlayScreen) launcher.screen();
	}

	/** Stops the flakes and sets them apart, a white one alone at 100,240, and taps it. */
	void tapLoneWhiteFlake(SnowWorld world) {
		int placed = 0;
		Snowflake target = null;
		for (Snowflake snow : world.snows) {
			snow.moveflagx = snow.moveflagy = 0;
			if (target == null && snow.type == Snowflake.TYPE_WHITE) {
				target = snow;
				snow.px = 100;
				snow.py = 240;
			} else {
				// Other flakes fill a grid four wide from 300,60 in 130-pixel steps, far from the
				// tap; for example, the fifth goes to 300,190.
				snow.px = 300 + placed % 4 * 130;
				snow.py = 60 + placed / 4 * 130;
				placed++;
			}
		}
		launcher.tap(100, 240);
		// The frames let the round run on after the tap, so the score, level and life checks see
		// its outcome.
		launcher.frames(300);
	}

	String lastDialog() {
		// Gives the message of the newest AlertDialog, read through its Robolectric shadow.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The message of the dialog shown before the latest. */
	String dialogBefore() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// size - 2 is the dialog shown just before the newest, so at least two dialogs must have
		// been shown.
		return shadowOf((AlertDialog) shown.get(shown.size() - 2)).getMessage().toString();
	}

	String string(String name) {
		// Looks a string resource up by name in the app's package, so dialog texts can be matched
		// against the strings the game uses.
		return launcher.activity.getString(launcher.activity.getResources().getIdentifier(name, "string", "com.pelvolix.snow"));
	}

	@Test
	public void aRoundClearsFlakesLevelsUpCostsLivesAndEnds() {
		PlayScreen play = startGame();
		SnowWorld world = play.world;
		// Starting a game already lowers the stored ye to one below Settings.ye.
		assertEquals(Settings.ye - 1 + "", salad.get("ye"));

		tapLoneWhiteFlake(world);
		// At level 0, clearing one white flake scores 50 and ends the round: the level becomes 1,
		// no life is lost, and the stored ye drops again.
		assertEquals(50, world.score);
		assertEquals(1, world.levelNum);
		assertEquals(5, world.life);
		assertEquals(Settings.ye - 2 + "", salad.get("ye"));

		// level 2 needs two cleared flakes: one costs a life
		tapLoneWhiteFlake(world);
		assertEquals(100, world.score);
		assertEquals(1, world.levelNum);
		assertEquals(4, world.life);

		// With one life left, the next short round ends the game.
		world.life = 1;
		tapLoneWhiteFlake(world);
		assertEquals(PlayScreen.STATE_GAMEOVER, play.state);
	}

	@Test
	public void pauseResumeMenuAndSound() throws Exception {
		PlayScreen play = startGame();
		// 780,20 pauses the game, and pausing also stops the music.
		launcher.tap(780, 20);
		assertEquals(PlayScreen.STATE_PAUSE, play.state);
		assertFalse(AssetLoader.music.isPlaying());
		// 400,205 on the pause panel resumes play and the music.
		launcher.tap(400, 205);
		assertEquals(PlayScreen.STATE_RUN, play.state);
		assertTrue(AssetLoader.music.isPlaying());

		// 720,20 turns sound off and saves it at once; soundEnabled is the file's second line.
		launcher.tap(720, 20);
		assertFalse(Settings.soundEnabled);
		assertFalse(AssetLoader.music.isPlaying());
		BufferedReader saved = new BufferedReader(new InputStreamReader(Gdx.files.external(Settings.file).read()));
		saved.readLine();
		assertEquals("false", saved.readLine());
		saved.close();

		// Pausing again and tapping 400,295 leaves the game for MS.
		launcher.tap(780, 20);
		launcher.tap(400, 295);
		assertTrue(launcher.screen() instanceof MS);
	}

	@Test
	public void gameOverRetryMenuAndSubmit() {
		PlayScreen play = startGame();
		// A score with no lives left lets two frames move the game to game over.
		play.world.score = 350;
		play.world.life = 0;
		launcher.frames(2);
		assertEquals(PlayScreen.STATE_GAMEOVER, play.state);

		// 400,310 on the game-over panel saves the high score and starts SubmitScore with the
		// score as an extra.
		launcher.tap(400, 310);
		assertEquals(350, salad.getInt("highscores"));
		Intent submit = shadowOf(launcher.activity).getNextStartedActivity();
		assertEquals(SubmitScore.class.getName(), submit.getComponent().getClassName());
		assertEquals(350, submit.getIntExtra("score", 0));

		// 400,175 retries with a fresh round: level 0, 5 lives, no score.
		launcher.tap(400, 175);
		assertEquals(PlayScreen.STATE_RUN, play.state);
		assertEquals(0, play.world.levelNum);
		assertEquals(5, play.world.life);
		assertEquals(0, play.world.score);

		play.world.life = 0;
		launcher.frames(2);
		// 400,245 returns to MS; the stored 350 stays, since this round scored 0.
		launcher.tap(400, 245);
		assertTrue(launcher.screen() instanceof MS);
		assertEquals(350, salad.getInt("highscores"));
	}

	@Test
	public void helpPagesSwipeAndClose() {
		// 410,264 opens the help pages.
		launcher.tap(410, 264);
		MS menu = (MS) launcher.screen();
		// A right-to-left swipe moves to helpIndex 2, and a plain tap does not turn the page.
		launcher.swipe(600, 240, 200, 240);
		assertEquals(2, (int) Launcher.<Integer>field(menu, "helpIndex"));
		launcher.tap(400, 240);
		assertEquals(2, (int) Launcher.<Integer>field(menu, "helpIndex"));
		// One swipe forward and one back end on the same page.
		launcher.swipe(600, 240, 200, 240);
		launcher.swipe(200, 240, 600, 240);
		assertEquals(2, (int) Launcher.<Integer>field(menu, "helpIndex"));
		// 400,427 closes help and restores mainflag.
		launcher.tap(400, 427);
		assertFalse(Launcher.<Boolean>field(menu, "helpflag"));
		assertTrue(Launcher.<Boolean>field(menu, "mainflag"));
	}

	@Test
	public void luckyWheelOpensAfterLevelTenAndSpinsForOneLucky() {
		MS menu = (MS) launcher.screen();
		// With the values a fresh run has stored, this tap leaves the wheel closed.
		launcher.tap(410, 377);
		assertFalse(Launcher.<Boolean>field(menu, "flyflag"));

		// A stored luckyle of 11 and one lucky let the same tap open the wheel.
		salad.put("luckyle", "11");
		salad.put("lucky", "1");
		launcher.tap(410, 377);
		assertTrue(Launcher.<Boolean>field(menu, "flyflag"));
		int before = counters();
		// The spin uses the one lucky, and the frames let it finish and pay out.
		launcher.tap(485, 264);
		launcher.frames(650);
		assertEquals("0", salad.get("lucky"));
		String reward = Launcher.field(menu, "flyreward");
		// The reward text's digits give the amount added across the six counters; a reward with no
		// digits adds nothing.
		String amount = reward.replaceAll("\\D", "");
		assertEquals(before + (amount.isEmpty() ? 0 : Integer.parseInt(amount)), counters());

		// A second spin with no lucky left only sets luckyZero and leaves the counters as they
		// were.
		launcher.tap(485, 264);
		launcher.frames(50);
		assertEquals("true", salad.get("luckyZero"));
		assertEquals(before + (amount.isEmpty() ? 0 : Integer.parseInt(amount)), counters());
	}

	int counters() {
		int sum = 0;
		// Each stored counter must hold a number, or parseInt throws.
		for (String key : new String[] { "ye", "gr", "bl", "bk", "or", "pp" }) sum += Integer.parseInt(salad.get(key));
		return sum;
	}

	@Test
	public void backgroundSelectStoresTheChoiceForTheGame() {
		// 99,374 opens the background gallery; 500,180 picks an entry and 400,420 confirms it,
		// which stores gamebg 3 and removes the gallery view.
		launcher.tap(99, 374);
		assertTrue(launcher.activity.findViewById(R.id.gallery_flow) != null);
		launcher.tap(500, 180);
		launcher.tap(400, 420);
		assertEquals(3, salad.getInt("gamebg"));
		assertTrue(launcher.activity.findViewById(R.id.gallery_flow) == null);
		// A game still starts with the chosen background.
		assertTrue(startGame() != null);
	}

	@Test
	public void milestonesShowTheirDialogs() {
		// Tapping the wheel before it is unlocked shows the lucky_level dialog.
		launcher.tap(410, 377);
		assertEquals(string("lucky_level"), lastDialog());

		PlayScreen play = startGame();
		// Setting the level and flag by hand makes the next frames show in_lucky.
		play.world.levelNum = 10;
		play.world.showinlucky = true;
		launcher.frames(2);
		assertEquals(string("in_lucky"), lastDialog());

		// At level 20 with shownoad set, the game pauses and shows wi_no_20 and then no_ad.
		play.world.levelNum = 20;
		play.world.shownoad = true;
		launcher.frames(2);
		assertEquals(PlayScreen.STATE_PAUSE, play.state);
		assertEquals(string("wi_no_20"), dialogBefore());
		assertEquals(string("no_ad"), lastDialog());

		// Resuming at level 40 shows wi_no_40.
		play.world.levelNum = 40;
		launcher.tap(400, 205);
		assertEquals(string("wi_no_40"), lastDialog());

		// Resuming at level 0 with no lives left shows wi_no_one.
		play.world.levelNum = 0;
		play.world.life = 0;
		launcher.tap(400, 205);
		assertEquals(string("wi_no_one"), lastDialog());

		// 400,175 starts a new round; a game over at level 3 then shows wi_no_five.
		launcher.tap(400, 175);
		play.world.levelNum = 3;
		play.world.life = 0;
		launcher.frames(2);
		assertEquals(string("wi_no_five"), lastDialog());
	}
}
