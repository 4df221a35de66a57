/*
 * A libGDX ObjectMap of string keys to values, read back as Float, Integer or String by parsing
 * the stored value's toString(); the key must be present.
 */
package com.pelvolix.snow.common;

import com.badlogic.gdx.utils.ObjectMap;

public class Config extends ObjectMap<String, Object> {

	public Float getFloat(String key) {
		return Float.valueOf(get(key).toString());
	}

	public Integer getInteger(String key) {
		return Integer.valueOf(get(key).toString());
	}

	public String getString(String key) {
		return get(key).toString();
	}

}
