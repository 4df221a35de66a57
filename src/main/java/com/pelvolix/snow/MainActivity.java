package com.pelvolix.snow;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.pelvolix.snow.screen.BGSet;
import com.pelvolix.snow.screen.PlatformAdListener;
import com.pelvolix.snow.screen.PopWi;
import com.pelvolix.snow.screen.ScSet;
import com.wiyun.game.Home;
import com.wiyun.game.SubmitScore;
import com.wiyun.game.WiGame;

/**
 * 启动界面：承载游戏视图，并实现游戏调用的平台回调。
 */
public class MainActivity extends AndroidApplication implements BGSet, ScSet, PopWi, PlatformAdListener {
	SnowGame game;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		game = new SnowGame(this, this, this, this);
		View gameView = initializeForView(game, false);
		// The game view fills the screen under the banner container of R.layout.main.
		((ViewGroup) findViewById(R.id.banner).getParent()).addView(gameView, 0);
		// the game service signs the device in with the app's key and secret
		WiGame.init(this, setting("wy_app_key"), setting("wy_secret"));
	}

	/** A string setting of the app's resources, looked up by name. */
	private String setting(String name) {
		return getString(getResources().getIdentifier(name, "string", getPackageName()));
	}

	public void BGSelect() {
	}

	/** The menu's score button: the game service's high scores. */
	public void enterin() {
		runOnUiThread(new Runnable() {
			public void run() {
				startActivity(new Intent(MainActivity.this, Home.class).putExtra("leaderboard_id", setting("wy_leaderboard_id")));
			}
		});
	}

	/** Submits the score the game stored as "highscores" in its preferences "salad.bar". */
	public void popWi() {
		runOnUiThread(new Runnable() {
			public void run() {
				int score = getSharedPreferences("salad.bar", MODE_PRIVATE).getInt("highscores", 0);
				startActivity(new Intent(MainActivity.this, SubmitScore.class).putExtra("leaderboard_id", setting("wy_leaderboard_id"))
						.putExtra("score", score));
			}
		});
	}

	public void adviewSet() {
	}

	public void adviewUnSet() {
	}

	public void adNo() {
	}

	public void inLucky() {
	}

	public void luckyLevel() {
	}

	public void noAd() {
	}

	public boolean wiCon() {
		return false;
	}

	public int wiFoffer() {
		return 0;
	}

	public boolean wiNo20() {
		return false;
	}

	public boolean wiNo40() {
		return false;
	}

	public void wiNoFive() {
	}

	public void wiNoOne() {
	}

	public void wiOffer() {
	}

	public boolean wiUoffer(int newCount) {
		return false;
	}
}
