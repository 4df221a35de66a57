/*
 * Starts the game when libGDX calls create. It loads Settings, seeds every stored preference that
 * is still empty, then opens the MS screen. The four platform callbacks given at construction are
 * not used here; they are only handed on to MS.
 */
package com.pelvolix.snow;

import com.badlogic.gdx.Game;
import com.pelvolix.snow.common.PreferencesConfig;
import com.pelvolix.snow.common.Settings;
import com.pelvolix.snow.screen.BGSet;
import com.pelvolix.snow.screen.MS;
import com.pelvolix.snow.screen.PlatformAdListener;
import com.pelvolix.snow.screen.PopWi;
import com.pelvolix.snow.screen.ScSet;

/**
 * 游戏主类：载入设置，首次运行时写入存储的计数，然后进入主菜单。
 */
public class SnowGame extends Game {
	BGSet bgSet;
	ScSet scSet;
	PopWi popWi;
	PlatformAdListener adListener;

	public SnowGame(BGSet bgSet, ScSet scSet, PopWi popWi, PlatformAdListener adListener) {
		this.bgSet = bgSet;
		this.scSet = scSet;
		this.popWi = popWi;
		this.adListener = adListener;
	}

	@Override
	public void create() {
		// Settings must be loaded first, because the seeds for ye, gr, bl, bk, or and pp are taken
		// from its values.
		Settings.load();
		PreferencesConfig salad = new PreferencesConfig();
		// MS, PlayScreen and SnowWorld parse these stored strings, so each gets its first value once.
		String[][] firstValues = { { "ljxf", "0" }, { "lucky", "0" }, { "luckyle", "0" }, { "luckyZero", "false" },
				{ "welcomeFlag", "false" }, { "ye", Settings.ye + "" }, { "gr", Settings.gr + "" },
				{ "bl", Settings.bl + "" }, { "bk", Settings.bk + "" }, { "or", Settings.or + "" },
				{ "pp", Settings.pp + "" } };
		for (String[] value : firstValues) {
			// Only an empty stored value counts as unset, so stored values such as "0", "false" or
			// a saved ljxf of "12" are left unchanged across restarts.
			if (salad.get(value[0]).length() == 0) {
				salad.put(value[0], value[1]);
			}
		}
		setScreen(new MS(this, bgSet, scSet, popWi, adListener));
	}
}
