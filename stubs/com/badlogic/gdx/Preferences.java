/* Stand-in for the libGDX engine (0.9.x API as this game calls it): called members only. */
package com.badlogic.gdx;

public interface Preferences {
	String getString(String key);

	int getInteger(String key);

	void putString(String key, String value);

	void putInteger(String key, int value);
}
