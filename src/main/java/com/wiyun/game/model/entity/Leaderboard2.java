package com.wiyun.game.model.entity;

/**
 * A leaderboard of the game, as GameDataCache lists them.
 */
public class Leaderboard2 {
	private String id;

	public Leaderboard2(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
