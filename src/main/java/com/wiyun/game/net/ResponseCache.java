package com.wiyun.game.net;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Bodies of successful GET requests, by path and parameters (the call id aside, as it changes
 * with every call). Any other request clears it.
 */
public class ResponseCache {
	private static final Map<String, String> bodies = new HashMap<String, String>();

	private static String key(String path, String... params) {
		Map<String, String> sorted = new TreeMap<String, String>();
		// Names are sorted, so their order does not change the key. call_id and null values are
		// left out, e.g. (b=2, call_id=7, a=1) gives path?{a=1, b=2}.
		for (int i = 0; params != null && i < params.length - 1; i += 2) {
			if (!"call_id".equals(params[i]) && params[i + 1] != null) {
				sorted.put(params[i], params[i + 1]);
			}
		}
		return path + "?" + sorted;
	}

	public static synchronized String get(String path, String... params) {
		return bodies.get(key(path, params));
	}

	public static synchronized void put(String body, String path, String... params) {
		bodies.put(key(path, params), body);
	}

	public static synchronized void remove(String path) {
		for (Iterator<String> i = bodies.keySet().iterator(); i.hasNext();) {
			// Drops every cached query of this path, whatever its parameters. The "?" keeps "/a"
			// from matching "/ab".
			if (i.next().startsWith(path + "?")) {
				i.remove();
			}
		}
	}

	public static synchronized void clear() {
		bodies.clear();
	}
}
