/* Stand-in for the libGDX engine (0.9.x API as this game calls it): called members only. */
package com.badlogic.gdx.backends.android;

import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.Input;

/** One pointer: a touch down is seen as justTouched in the next frame only. */
class AndroidInput implements Input, View.OnTouchListener {
	private int x, y;
	private boolean touched, touchedDown, justTouched;

	public boolean onTouch(View view, MotionEvent event) {
		x = (int) event.getX();
		y = (int) event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touched = true;
			touchedDown = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touched = false;
			break;
		}
		return true;
	}

	void frameStart() {
		justTouched = touchedDown;
		touchedDown = false;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public boolean isTouched() {
		return touched;
	}

	public boolean justTouched() {
		return justTouched;
	}
}
