package com.wiyun.game.event;

import org.json.JSONObject;

import com.wiyun.game.model.impl.ItemFactory;

/**
 * Fills a response from the body the server sent: a status of 300 or more fails it with the
 * server's message, a success carries the parsed JSON object (the store's answers: their items).
 */
public class ResponseNotifier {
	public static void notifyResponse(String body, ApiResponse response) {
		if (response.statusCode >= 300) {
			response.failed = true;
		}
		// The raw body stays when it is not JSON.
		response.body = body;
		try {
			JSONObject json = new JSONObject(body);
			// A failed answer carries its "msg", or the whole body when there is none.
			response.body = response.failed ? json.optString("msg", body) : json;
			// Only successful answers with events 89, 90 and 91 hold items: 89 one under "item",
			// 90 and 91 a list under "items".
			if (!response.failed && response.eventId == 89) {
				response.body = ItemFactory.fromJSON(json.optJSONObject("item"));
			} else if (!response.failed && (response.eventId == 90 || response.eventId == 91)) {
				response.body = ItemFactory.fromJSON(json.optJSONArray("items"));
			}
		} catch (Exception e) {
		}
	}
}
