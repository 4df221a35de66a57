/*
 * PlayScreen calls popWi from the game-over submit button and the pause menu button.
 */
package com.pelvolix.snow.screen;

public interface PopWi {
	void popWi();
}
