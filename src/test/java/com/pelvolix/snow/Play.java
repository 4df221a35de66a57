package com.pelvolix.snow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.pelvolix.snow.common.PreferencesConfig;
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
 * a landscape 800x480 screen with y down: "x,y" taps, "x,y>x2,y2" swipes, "wN" lets N frames run.
 * After the start and after each step it prints what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
	private static final String[] COUNTERS = { "ljxf", "lucky", "luckyle", "luckyZero", "ye", "gr", "bl", "bk", "or", "pp" };
	private Dialog lastDialog;

	@Test
	public void play() throws Exception {
		GameServer.start();
		Launcher launcher = new Launcher();
		System.out.println("screen " + Gdx.graphics.getWidth() + "x" + Gdx.graphics.getHeight());
		show("start", launcher);
		for (String step : System.getProperty("taps", "").trim().split("\\s+")) {
			if (step.length() == 0) continue;
			if (step.startsWith("w")) {
				launcher.frames(Integer.parseInt(step.substring(1)));
			} else if (step.contains(">")) {
				String[] ends = step.split(">");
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
		return new float[] { Float.parseFloat(xy[0]), Float.parseFloat(xy[1]) };
	}

	private void show(String step, Launcher launcher) throws Exception {
		Screen screen = launcher.screen();
		StringBuilder out = new StringBuilder("== after " + step + ": " + screen.getClass().getSimpleName());
		if (screen instanceof MS) {
			boolean help = Launcher.<Boolean>field(screen, "helpflag"), shop = Launcher.<Boolean>field(screen, "moreflag"),
					wheel = Launcher.<Boolean>field(screen, "flyflag");
			out.append(help ? " help page " + Launcher.field(screen, "helpIndex")
					: shop ? " shop, spent " + Launcher.field(screen, "ljxf")
							: wheel ? " lucky wheel, spins " + Launcher.field(screen, "lucky") + ", reward " + Launcher.field(screen, "flyreward")
									: " menu, lucky " + Launcher.field(screen, "lucky"));
		} else {
			SnowWorld world = Launcher.field(screen, "world");
			out.append(new String[] { "", " running", " paused", " level up", " game over" }[((PlayScreen) screen).state]);
			out.append(" | score " + world.score + ", level " + (world.levelNum + 1) + ", lives " + world.life + ", left "
					+ world.leftflower + "\n   flakes (colour at screen x,y):");
			for (Snowflake snow : world.snows) out.append(String.format(" %s@%.0f,%.0f", snow.Fcolor, snow.px, 480 - snow.py));
		}
		PreferencesConfig salad = new PreferencesConfig();
		out.append("\n   stored:");
		for (String key : COUNTERS) out.append(" " + key + "=" + salad.get(key));
		out.append(" gamebg=" + salad.getInt("gamebg"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
			TextView message = dialog.findViewById(android.R.id.message);
			out.append("\n   dialog: " + (message != null ? message.getText() : dialog.getClass().getSimpleName()));
			lastDialog = dialog;
		}
		Intent started = shadowOf(launcher.activity).getNextStartedActivity();
		if (started != null) out.append("\n   started: " + started.getComponent().getClassName() + GameScreens.show(started));
		System.out.println(out);
	}
}
