/* Stand-in for the libGDX engine (0.9.x API as this game calls it): called members only. */
package com.badlogic.gdx.backends.android;

import android.os.SystemClock;
import android.view.View;

import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.graphics.GL10;

/** The size is the game view's; the time between frames is measured on the system's clock. */
class AndroidGraphics implements Graphics {
	private final View view;
	private final GL10 gl = new GL10() {
		// Clears nothing, unlike OpenGL's glClear.
		public void glClear(int mask) {
		}
	};
	private long lastFrame = -1;
	private float deltaTime;

	AndroidGraphics(View view) {
		this.view = view;
	}

	void frameStart() {
		long now = SystemClock.uptimeMillis();
		deltaTime = lastFrame < 0 ? 0 : (now - lastFrame) / 1000f;
		lastFrame = now;
	}

	public float getDeltaTime() {
		return deltaTime;
	}

	public GL10 getGL10() {
		return gl;
	}

	public int getWidth() {
		return view.getWidth();
	}

	public int getHeight() {
		return view.getHeight();
	}
}
