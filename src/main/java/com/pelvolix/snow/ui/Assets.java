/*
 * Both atlases are read from the internal data folder, so load must run after libGDX starts. Until
 * then both fields are null.
 */
package com.pelvolix.snow.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

/**
 * 载入按钮和雪花的图集。
 */
public class Assets {
	public static TextureAtlas atlasbtns, flower;

	public static void load() {
		atlasbtns = new TextureAtlas(Gdx.files.internal("data/btns.atlas"));
		flower = new TextureAtlas(Gdx.files.internal("data/flower.atlas"));
	}
}
