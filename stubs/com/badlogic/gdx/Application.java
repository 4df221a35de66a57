/* Stand-in for the libGDX engine (0.9.x API as this game calls it): called members only. */
package com.badlogic.gdx;

public interface Application {
	Preferences getPreferences(String name);
}
