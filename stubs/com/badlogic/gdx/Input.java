/* Stand-in for the libGDX engine (0.9.x API as this game calls it): called members only. */
package com.badlogic.gdx;

public interface Input {
	int getX();

	int getY();

	boolean isTouched();

	boolean justTouched();
}
