/*
 * Wraps the libGDX Preferences store named by BASE_FILENAME. Strings pass through Base64 on put
 * and get, while integers are stored raw, so each key must be read with the same kind of method
 * that wrote it.
 */
package com.pelvolix.snow.common;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.Base64Coder;

public class PreferencesConfig {
//属性配置文件

public static final String BASE_FILENAME = "salad.bar";
private Preferences preferences;

public PreferencesConfig() {
	preferences = Gdx.app.getPreferences(BASE_FILENAME);
}

private String encode(String value) {
	return Base64Coder.encodeString(value);
}

public String decode(String value) {
	return Base64Coder.decodeString(value);
}

public String get(String key) {
	return decode(preferences.getString(key));
}

public int getInt(String key) {
	return preferences.getInteger(key);
}

public Preferences getPreferences() {
	return preferences;
}

public void put(String key, String value) {
	preferences.putString(key, encode(value));
}

/**
 * Integers skip encoding, so these keys are read back with getInt or getPreferences().getInteger,
 * not get.
 */
public void putInt(String key, Integer value) {
	preferences.putInteger(key, value);
}

}
