package com.wiyun.game.model.entity;

/**
 * An achievement of the game, as GameDataCache lists them.
 */
public class Achievement {
	/**
	 * The id is set once and never changes here.
	 */
	private String id;

	public Achievement(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
