package com.wiyun.game.model.entity;

/**
 * A leaderboard of the game, as GameDataCache lists them.
 */
public class Leaderboard {
	/**
	 * The id is set once and never changes here.
	 */
	private String id;

	public Leaderboard(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
