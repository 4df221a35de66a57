package com.wiyun.game.model.entity;

/**
 * An achievement of the game, as GameDataCache lists them.
 */
public class Achievement2 {
	private String id;

	public Achievement2(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
