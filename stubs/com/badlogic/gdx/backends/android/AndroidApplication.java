/* Stand-in for the libGDX engine (0.9.x API as this game calls it): called members only. */
package com.badlogic.gdx.backends.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

/**
 * Hosts an ApplicationListener in an Activity: its view takes the touches, and frames run on the
 * main looper about 60 times a second while the Activity is resumed. create() and resize() come
 * with the first frame, once the view is laid out, as the engine calls them once its surface
 * exists.
 */
public class AndroidApplication extends Activity implements Application {
	static final long FRAME_MILLIS = 16;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private ApplicationListener listener;
	private AndroidGraphics graphics;
	private AndroidInput input;
	private boolean created, running;

	private final Runnable frame = new Runnable() {
		public void run() {
			if (!running) return;
			graphics.frameStart();
			input.frameStart();
			if (!created) {
				created = true;
				listener.create();
				listener.resize(graphics.getWidth(), graphics.getHeight());
			}
			listener.render();
			handler.postDelayed(this, FRAME_MILLIS);
		}
	};

	/**
	 * useGL20 is ignored and a plain View is returned, unlike libGDX, which returns its GL surface
	 * view.
	 */
	public View initializeForView(ApplicationListener listener, boolean useGL20) {
		this.listener = listener;
		View view = new View(this);
		graphics = new AndroidGraphics(view);
		input = new AndroidInput();
		view.setOnTouchListener(input);
		Gdx.app = this;
		Gdx.graphics = graphics;
		Gdx.input = input;
		Gdx.files = new AndroidFiles(getAssets());
		Gdx.audio = new AndroidAudio();
		return view;
	}

	public Preferences getPreferences(String name) {
		return new AndroidPreferences(getSharedPreferences(name, MODE_PRIVATE));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (created) listener.resume();
		running = true;
		handler.post(frame);
	}

	@Override
	protected void onPause() {
		running = false;
		handler.removeCallbacks(frame);
		if (created) listener.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (created) listener.dispose();
		super.onDestroy();
	}
}
