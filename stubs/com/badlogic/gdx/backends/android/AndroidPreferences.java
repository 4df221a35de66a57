/* Stand-in for the libGDX engine (0.9.x API as this game calls it): called members only. */
package com.badlogic.gdx.backends.android;

import android.content.SharedPreferences;

import com.badlogic.gdx.Preferences;

/** Kept in SharedPreferences; each put is written at once. */
class AndroidPreferences implements Preferences {
	private final SharedPreferences prefs;

	AndroidPreferences(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public String getString(String key) {
		return prefs.getString(key, "");
	}

	public int getInteger(String key) {
		return prefs.getInt(key, 0);
	}

	public void putString(String key, String value) {
		// libGDX instead writes puts only on flush().
		prefs.edit().putString(key, value).apply();
	}

	public void putInteger(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}
}
