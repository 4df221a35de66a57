/*
 * Keeps the game's textures and sounds in static fields for the screens to read. load fills every
 * field except bgRegion, which loadgamebg fills from the chosen background number. Both methods
 * read through Gdx.files and Gdx.audio, so they only work once libGDX has started.
 */
package com.pelvolix.snow;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * 载入背景图片和声音。
 */
public class AssetLoader {
	/**
	 * Music streams the long background track, while the short effects below are Sound instances
	 * held in memory.
	 */
	public static Music music;
	public static Sound clickSound, moveSound, lunpanSound, priseSound, collideSound;
	public static TextureRegion bgRegion, gameoverbgRegion, pausebgRegion, menubgRegion, helpbgRegion,
			helplongRegion, morebgRegion, luckbgRegion, flyRegion;

	private static TextureRegion loadRegion(String file) {
		// Each call makes a new Texture from an internal file, and the region covers the whole
		// image.
		return new TextureRegion(new Texture(Gdx.files.internal(file)));
	}

	public static void load() {
		gameoverbgRegion = loadRegion("data/gameoverbg.png");
		pausebgRegion = loadRegion("data/pausebg.png");
		menubgRegion = loadRegion("data/menubg.png");
		helpbgRegion = loadRegion("data/helpbg.png");
		helplongRegion = loadRegion("data/helplong.png");
		morebgRegion = loadRegion("data/morebg.png");
		luckbgRegion = loadRegion("data/luckbg.png");
		flyRegion = loadRegion("data/fly.png");
		music = Gdx.audio.newMusic(Gdx.files.internal("data/music.wav"));
		clickSound = Gdx.audio.newSound(Gdx.files.internal("data/click.wav"));
		moveSound = Gdx.audio.newSound(Gdx.files.internal("data/move.wav"));
		lunpanSound = Gdx.audio.newSound(Gdx.files.internal("data/lunpan.wav"));
		priseSound = Gdx.audio.newSound(Gdx.files.internal("data/prise.wav"));
		collideSound = Gdx.audio.newSound(Gdx.files.internal("data/collide.wav"));
	}

	/**
	 * Backgrounds 1 to 8; one never chosen (0) is the first.
	 */
	public static void loadgamebg(int bg) {
		// Any number outside 1 to 8 falls back to 1. For example, 5 loads data/gamebg5.png, while
		// 9 or -2 load data/gamebg1.png.
		bgRegion = loadRegion("data/gamebg" + (bg >= 1 && bg <= 8 ? bg : 1) + ".png");
	}
}
