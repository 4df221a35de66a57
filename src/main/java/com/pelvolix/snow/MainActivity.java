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
import com.wiyun.offer.OfferList;
import com.wiyun.offer.WiOffer;

/**
 * 启动界面：承载游戏视图，并实现游戏调用的平台回调。
 */
public class MainActivity extends AndroidApplication implements BGSet, ScSet, PopWi, PlatformAdListener {
	// the app's keys with the offer wall
	static final String OFFER_APP_KEY = "snow-offer";
	static final String OFFER_SECRET_KEY = "snow-offer-secret";
	SnowGame game;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WiOffer.init(this, OFFER_APP_KEY, OFFER_SECRET_KEY);
		setContentView(R.layout.main);
		game = new SnowGame(this, this, this, this);
		View gameView = initializeForView(game, false);
		// The game view fills the screen under the banner container of R.layout.main.
		((ViewGroup) findViewById(R.id.banner).getParent()).addView(gameView, 0);
	}

	public void BGSelect() {
	}

	public void enterin() {
	}

	public void popWi() {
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
		return WiOffer.getSettings() != null;
	}

	public int wiFoffer() {
		return WiOffer.getCoins();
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
		startActivity(new Intent(this, OfferList.class).putExtra("app_key", OFFER_APP_KEY).putExtra("secret_key",
				OFFER_SECRET_KEY));
	}

	public boolean wiUoffer(int newCount) {
		return WiOffer.spendCoins(newCount);
	}
}
