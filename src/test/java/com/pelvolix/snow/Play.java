/*
 * Runs the game as a scripted session. It starts the offer, ad and game servers, builds the
 * launcher, writes any values given as -Dstored, then carries out each step of -Dtaps and prints a
 * report after the start and after every step. The report names the screen and its state, the
 * stored counters, any new dialog, the banner's page and any started activity, and for the offer
 * list it also gives the offers its page receives.
 */
package com.pelvolix.snow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.pelvolix.snow.common.PreferencesConfig;
import com.pelvolix.snow.common.Settings;
import com.pelvolix.snow.screen.MS;
import com.pelvolix.snow.screen.PlayScreen;
import com.pelvolix.snow.screen.SnowWorld;
import com.pelvolix.snow.screen.Snowflake;
import com.wiyun.game.GameScreens;
import com.wiyun.game.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: launches the app and plays the taps given as -Dtaps, screen pixels of
 * a landscape 800x480 screen with y down: "x,y" taps, "x,y>x2,y2" swipes, "wN" lets N frames run,
 * "flake" taps where the round's first flake is.
 * After the start and after each step it prints what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
	/**
	 * The stored string values each report prints, in this order.
	 */
	private static final String[] COUNTERS = { "ljxf", "lucky", "luckyle", "luckyZero", "ye", "gr", "bl", "bk", "or", "pp" };
	/**
	 * The dialog already reported, so that each dialog is printed only once.
	 */
	private Dialog lastDialog;

	@Test
	public void play() throws Exception {
		com.wiyun.offer.server.OfferServer.start().give(new java.io.File("src/test/resources/wioffer/offers.json"));
		com.mt.airad.server.AdServer.start();
		GameServer.start();
		Launcher launcher = new Launcher();
		// -Dstored="luckyle=11,lucky=2": stored values of a player who has come that far; the best score
		// "highscores" and "gamebg" are kept as integers
		for (String pair : System.getProperty("stored", "").split(",")) {
			// For example highscores=120 is stored as the int 120 and lucky=2 as the string "2";
			// an empty property yields one empty pair, which has no = and is skipped.
			if (pair.matches("(highscores|gamebg)=\\d+")) new PreferencesConfig().putInt(pair.split("=")[0], Integer.valueOf(pair.split("=")[1]));
			else if (pair.contains("=")) new PreferencesConfig().put(pair.split("=")[0], pair.split("=")[1]);
		}
		System.out.println("screen " + Gdx.graphics.getWidth() + "x" + Gdx.graphics.getHeight());
		show("start", launcher);
		// Splitting the trimmed property on whitespace gives one empty step when no taps are set,
		// and the length check skips it.
		for (String step : System.getProperty("taps", "").trim().split("\\s+")) {
			if (step.length() == 0) continue;
			if (step.equals("flake")) {
				Snowflake snow = Launcher.<SnowWorld>field(launcher.screen(), "world").snows.get(0);
				// The flake's y counts up from the bottom, so 480 - py turns it into a screen y
				// that counts down; py 100 gives a tap at y 380.
				launcher.tap(snow.px, 480 - snow.py);
			} else if (step.startsWith("w")) {
				launcher.frames(Integer.parseInt(step.substring(1)));
			} else if (step.contains(">")) {
				String[] ends = step.split(">");
				// A step such as 100,200>300,200 swipes in ten moves from the first point to the
				// second.
				float[] from = point(ends[0]), to = point(ends[1]);
				launcher.swipe(from[0], from[1], to[0], to[1]);
			} else {
				float[] at = point(step);
				launcher.tap(at[0], at[1]);
			}
			show(step, launcher);
		}
	}

	private static float[] point(String text) {
		String[] xy = text.split(",");
		// A point without a comma, or with something that is not a number, throws and ends the
		// run.
		return new float[] { Float.parseFloat(xy[0]), Float.parseFloat(xy[1]) };
	}

	private void show(String step, Launcher launcher) throws Exception {
		Screen screen = launcher.screen();
		StringBuilder out = new StringBuilder("== after " + step + ": " + screen.getClass().getSimpleName());
		TextView select = launcher.activity.findViewById(R.id.text);
		// When the background select view is up, it is reported in place of the screen.
		if (select != null) {
			out.append(" under the background select: " + select.getText());
		} else if (screen instanceof MS) {
			boolean help = Launcher.<Boolean>field(screen, "helpflag"), shop = Launcher.<Boolean>field(screen, "moreflag"),
					wheel = Launcher.<Boolean>field(screen, "flyflag");
			// The menu screen's flags pick which page is reported: help comes before the shop, and
			// the shop before the wheel.
			out.append(help ? " help page " + Launcher.field(screen, "helpIndex")
					: shop ? " shop, spent " + Launcher.field(screen, "ljxf")
							: wheel ? " lucky wheel, spins " + Launcher.field(screen, "lucky") + ", reward " + Launcher.field(screen, "flyreward")
									: " menu, lucky " + Launcher.field(screen, "lucky"));
		} else {
			SnowWorld world = Launcher.field(screen, "world");
			// PlayScreen.state indexes these labels, and state 0 adds nothing.
			out.append(new String[] { "", " running", " paused", " level up", " game over" }[((PlayScreen) screen).state]);
			out.append(" | score " + world.score + ", level " + (world.levelNum + 1) + ", lives " + world.life + ", left "
					+ world.leftflower + ", sound " + (Settings.soundEnabled ? "on" : "off") + "\n   flakes (colour at screen x,y):");
			// Each flake is printed with its colour and the screen point a tap on it would use.
			for (Snowflake snow : world.snows) out.append(String.format(" %s@%.0f,%.0f", snow.Fcolor, snow.px, 480 - snow.py));
		}
		PreferencesConfig salad = new PreferencesConfig();
		out.append("\n   stored:");
		for (String key : COUNTERS) out.append(" " + key + "=" + salad.get(key));
		out.append(" gamebg=" + salad.getInt("gamebg") + " highscores=" + salad.getInt("highscores"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
			TextView message = dialog.findViewById(android.R.id.message);
			out.append("\n   dialog: " + (message != null ? message.getText() : dialog.getClass().getSimpleName()));
			lastDialog = dialog;
		}
		if (launcher.activity.adHost.isShown()) out.append("\n   ad banner: " + bannerPage(launcher.activity.adHost));
		// getNextStartedActivity takes the intent off the queue, so each started activity is
		// reported once.
		Intent started = shadowOf(launcher.activity).getNextStartedActivity();
		if (started != null) out.append("\n   started: " + started.getComponent().getClassName() + GameScreens.show(started));
		if (started != null && started.getComponent().getClassName().equals("com.wiyun.offer.OfferList")) {
			// the offer list's page asks its "wioffer" bridge for the offers; the reply is what it lists
			com.wiyun.offer.OfferList list = org.robolectric.Robolectric.buildActivity(com.wiyun.offer.OfferList.class, started).setup().get();
			android.webkit.WebView page = (android.webkit.WebView) ((android.view.ViewGroup) ((android.view.ViewGroup) list
					.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
			out.append("\n   offer list: " + page.getUrl());
			// Polls up to 250 times, parking 20 ms and running one frame each round, until the
			// page is sent a javascript: URL carrying the reply.
			list.offers();
			for (int i = 0; i < 250 && !page.getUrl().startsWith("javascript:"); i++) {
				java.util.concurrent.locks.LockSupport.parkNanos(20000000);
				launcher.frames(1);
			}
			out.append("\n   offers: " + page.getUrl().replaceAll("\\s+", " "));
		}
		System.out.println(out);
	}

	/** The page the ad banner shows, once the stand-in ad server's answer is in (the request runs on its own thread). */
	private static String bannerPage(com.mt.airad.AdHost banner) {
		android.webkit.WebView page = (android.webkit.WebView) banner.getChildAt(0);
		try {
			// Waits up to 100 rounds of 50 ms, idling the main looper, for the banner's WebView to
			// load a page; it can still return null.
			for (int i = 0; i < 100 && shadowOf(page).getLastLoadedUrl() == null; i++) {
				Thread.sleep(50);
				shadowOf(android.os.Looper.getMainLooper()).idle();
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it.
			Thread.currentThread().interrupt();
		}
		return shadowOf(page).getLastLoadedUrl();
	}
}
