package com.wiyun.offer.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The offer wall's settings for this app, as the server sends them.
 */
public class Campaign {
	private String title;
	private String pointsName;
	private boolean coinsVisible;
	private int maxOffers;
	private boolean userIdRequired;

	/**
	 * Returns null when the settings have no title.
	 */
	public static Campaign fromJson(JSONObject dict) {
		// optString gives "" for a missing key, so a missing title and an empty title both return
		// null.
		if (TextUtils.isEmpty(dict.optString("title"))) {
			return null;
		}
		Campaign c = new Campaign();
		c.title = dict.optString("title");
		c.pointsName = dict.optString("points_name");
		c.coinsVisible = dict.optBoolean("coins_visible");
		// A missing max_offers reads as 0, which getMaxOffers treats as no limit. Missing booleans
		// read as false.
		c.maxOffers = dict.optInt("max_offers");
		c.userIdRequired = dict.optBoolean("user_id_required");
		return c;
	}

	public String getTitle() {
		return title;
	}

	public String getPointsName() {
		return pointsName;
	}

	public boolean isCoinsVisible() {
		return coinsVisible;
	}

	/**
	 * 0 or less means no limit.
	 */
	public int getMaxOffers() {
		return maxOffers;
	}

	public boolean isUserIdRequired() {
		return userIdRequired;
	}
}
