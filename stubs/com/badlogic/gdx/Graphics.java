/* Stand-in for the libGDX engine (0.9.x API as this game calls it): called members only. */
package com.badlogic.gdx;

import com.badlogic.gdx.graphics.GL10;

public interface Graphics {
	float getDeltaTime();

	GL10 getGL10();

	int getWidth();

	int getHeight();
}
