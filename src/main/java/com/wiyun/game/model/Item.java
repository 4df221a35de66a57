package com.wiyun.game.model;

/**
 * An item of the game's store, as the SDK hands it to the game.
 */
public interface Item {
}
