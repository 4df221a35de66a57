package com.pelvolix.snow;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.mt.airad.AdHost;
import com.pelvolix.snow.screen.BGSet;
import com.pelvolix.snow.screen.PlatformAdListener;
import com.pelvolix.snow.screen.PopWi;
import com.pelvolix.snow.screen.ScSet;

/**
 * 启动界面：承载游戏视图，并实现游戏调用的平台回调。
 */
public class MainActivity extends AndroidApplication implements BGSet, ScSet, PopWi, PlatformAdListener {
	SnowGame game;
	AdHost adHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		game = new SnowGame(this, this, this, this);
		View gameView = initializeForView(game, false);
		// The game view fills the screen under the banner container of R.layout.main.
		((ViewGroup) findViewById(R.id.banner).getParent()).addView(gameView, 0);
		// The ad banner (com.mt.airad) waits, hidden, in the banner container till the game shows it.
		adHost = new AdHost(this);
		adHost.setVisibility(View.GONE);
		((ViewGroup) findViewById(R.id.banner)).addView(adHost);
	}

	public void BGSelect() {
	}

	public void enterin() {
	}

	public void popWi() {
	}

	public void adviewSet() {
		runOnUiThread(new Runnable() {
			public void run() {
				adHost.show();
			}
		});
	}

	public void adviewUnSet() {
		runOnUiThread(new Runnable() {
			public void run() {
				adHost.setVisibility(View.GONE);
			}
		});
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
