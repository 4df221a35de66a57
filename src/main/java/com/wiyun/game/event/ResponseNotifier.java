package com.wiyun.game.event;

import org.json.JSONObject;

/**
 * Fills a response from the body the server sent: a status of 300 or more fails it with the
 * server's message, a success carries the parsed JSON object.
 */
public class ResponseNotifier {
	public static void notifyResponse(String body, ApiResponse response) {
		if (response.statusCode >= 300) {
			response.failed = true;
		}
		response.body = body;
		try {
			JSONObject json = new JSONObject(body);
			response.body = response.failed ? json.optString("msg", body) : json;
		} catch (Exception e) {
		}
	}
}
