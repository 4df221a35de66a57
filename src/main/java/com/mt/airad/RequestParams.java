/*
 * Collects key-value pairs in insertion order and joins them into a query string of the form
 * key=value&key=value.
 */
package com.mt.airad;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

// the header of a request: the app's id and package, then the action
class RequestParams {
	/**
	 * LinkedHashMap keeps keys in the order they were first put. Putting a key again replaces its
	 * value in its old place.
	 */
	private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

	/**
	 * Starts with no pairs. StartParams and SdkDataCollector build on this constructor, so their
	 * output has no aid or pkg pair.
	 */
	protected RequestParams() {
	}

	protected RequestParams(Context ctx) {
		put("aid", ConnectionState.getAppId());
		put("pkg", ctx.getPackageName());
	}

	protected void put(String key, String value) {
		params.put(key, value);
	}

	protected String build() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// Values are appended as they are. A null app id, for example, appears as aid=null,
			// and a first pair gets no leading '&'.
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}
}
