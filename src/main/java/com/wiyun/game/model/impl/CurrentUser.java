/*
 * Reads the player's fields once from a JSON object. Coins and honor can change later through
 * their setters, while id, name and portrait stay as read.
 */
package com.wiyun.game.model.impl;

import org.json.JSONObject;

/**
 * The signed-in player, as the game service describes it.
 */
public class CurrentUser {
	private String id;
	private String name;
	private String portraitUrl;
	private int coins;
	private int honor;

	public CurrentUser(JSONObject json) {
		id = json.optString("id");
		name = json.optString("name");
		// A missing portrait gives null, while a missing id or name gives an empty string and
		// missing numbers give 0.
		portraitUrl = json.optString("portrait", null);
		coins = json.optInt("coins");
		honor = json.optInt("honor");
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPortraitUrl() {
		return portraitUrl;
	}

	public int getCoins() {
		return coins;
	}

	public void setCoins(int coins) {
		this.coins = coins;
	}

	public int getHonor() {
		return honor;
	}

	public void setHonor(int honor) {
		this.honor = honor;
	}
}
