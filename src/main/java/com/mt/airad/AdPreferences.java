/*
 * Lazily created wrapper around the private SharedPreferences file "airad_preference". getOrCreate
 * must run once with an Activity; until then getInstance returns null. One Editor is kept for the
 * object's lifetime and each putValue commits synchronously. The getters return 0, false or an
 * empty string for missing keys.
 */
package com.mt.airad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

class AdPreferences {
	private static AdPreferences instance = null;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	private AdPreferences(Activity appContext) {
		prefs = appContext.getSharedPreferences("airad_preference", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	protected static AdPreferences getInstance() {
		return instance;
	}

	protected static AdPreferences getOrCreate(Activity appContext) {
		if (instance == null) {
			instance = new AdPreferences(appContext);
		}
		return instance;
	}

	protected float getFloat(String name) {
		return prefs.getFloat(name, 0);
	}

	/**
	 * Dispatches on the boxed type; any other type, such as a Double, writes nothing and returns
	 * false. True only means the type was supported, because commit's own result is not returned.
	 */
	protected boolean putValue(String name, Object value) {
		boolean retVal = true;
		if (value instanceof String) {
			editor.putString(name, value.toString()).commit();
		} else if (value instanceof Integer) {
			editor.putInt(name, (Integer) value).commit();
		} else if (value instanceof Long) {
			editor.putLong(name, (Long) value).commit();
		} else if (value instanceof Float) {
			editor.putFloat(name, (Float) value).commit();
		} else if (value instanceof Boolean) {
			editor.putBoolean(name, (Boolean) value).commit();
		} else {
			retVal = false;
		}

		return retVal;
	}

	protected boolean getBoolean(String name) {
		return prefs.getBoolean(name, false);
	}

	protected long getLong(String name) {
		return prefs.getLong(name, 0);

	}

	protected int getInt(String name) {
		return prefs.getInt(name, 0);
	}

	protected String getString(String name) {

		return prefs.getString(name, "");
	}
}
