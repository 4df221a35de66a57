package com.pelvolix.snow;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.Screen;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;

/** Starts the launcher Activity as the system does and plays the user's part: frames and touches on the game's view. */
public class Launcher {
	public final MainActivity activity;

	public Launcher() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Two frames let the first screen set itself up before any touch.
		frames(2);
	}

	public void frames(int count) {
		for (int i = 0; i < count; i++) {
			// Each frame advances the main looper's clock by 16 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	public View gameView() {
		return ((ViewGroup) activity.findViewById(R.id.banner).getParent()).getChildAt(0);
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		// Dispatching through the decor view sends the event down the view tree as a real touch
		// would.
		activity.getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
	}

	/** A press held for two frames at screen pixels (y down) on what the Activity shows, then the frames after the release. */
	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// The press is held for two frames so that the game's frame loop sees it down.
		frames(2);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(30);
	}

	public void swipe(float x1, float y1, float x2, float y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		frames(1);
		for (int i = 1; i <= 10; i++) {
			// Ten moves, one per frame. For example, from x 100 to x 200 the moves are 110, 120 …
			// 200.
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
			frames(1);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		frames(40);
	}

	public Screen screen() {
		return activity.game.getScreen();
	}

	/** A field of the game's objects, read as the screen draws it. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object target, String name) {
		try {
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(target);
		} catch (ReflectiveOperationException e) {
			// A renamed or missing field fails the test rather than returning null.
			throw new AssertionError(e);
		}
	}
}
