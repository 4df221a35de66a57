/* Stand-in for the libGDX engine (0.9.x API as this game calls it): called members only. */
package com.badlogic.gdx;

public interface ApplicationListener {
	void create();

	void resize(int width, int height);

	void render();

	void pause();

	void resume();

	void dispose();
}
