/*
 * Sums up, as text, a screen that a started intent opens. For a com.wiyun.game activity it builds
 * the screen, runs the main looper and the real clock for about two seconds, then walks the
 * visible view tree; any other intent gives an empty string.
 */
package com.wiyun.game;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/** For the start runner: opens a game service screen that the app started and tells what it shows once its answers are in. */
public class GameScreens {
	public static String show(Intent intent) throws Exception {
		// Intents for other packages return an empty string, which adds nothing when appended.
		if (!intent.getComponent().getClassName().startsWith("com.wiyun.game.")) {
			return "";
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		// A fixed 100 rounds of 20 ms, about 2 s, with no early exit, since there is no condition
		// to wait on.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		StringBuilder out = new StringBuilder();
		describe(activity.getWindow().getDecorView(), out);
		return "\n   shows:" + out;
	}

	private static void describe(View view, StringBuilder out) {
		// Hidden or gone views are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// ListView is tested before ViewGroup, so rows come from the adapter, including ones not
		// on screen, instead of from child views; TextView also catches its subclasses such as
		// buttons and edit fields.
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				out.append("\n     ").append(list.getAdapter().getItem(i));
			}
		} else if (view instanceof TextView) {
			out.append(" [").append(((TextView) view).getText()).append(']');
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			out.append(" [portrait]");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
