/*
 * Gives each screen the Game it belongs to, plus empty bodies for every Screen callback, so a
 * subclass overrides only the callbacks it needs.
 */
package com.pelvolix.snow.common;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Screen;

/**
 * 所有界面的父类，持有游戏对象以便切换界面。
 */
public abstract class GameScreen implements Screen {
	protected Game game;

	public GameScreen(Game game) {
		this.game = game;
	}

	/**
	 * delta is the time in seconds since the last frame, as libGDX passes it. Here the screen
	 * draws nothing.
	 */
	public void render(float delta) {
	}

	public void resize(int width, int height) {
	}

	public void show() {
	}

	public void hide() {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void dispose() {
	}
}
