package com.pelvolix.snow;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.mt.airad.AdHost;
import com.pelvolix.snow.common.PreferencesConfig;
import com.pelvolix.snow.screen.BGSet;
import com.pelvolix.snow.screen.PlatformAdListener;
import com.pelvolix.snow.screen.PopWi;
import com.pelvolix.snow.screen.ScSet;
import com.wiyun.game.Home;
import com.wiyun.game.SubmitScore;
import com.wiyun.game.WiGame;
import com.wiyun.offer.OfferList;
import com.wiyun.offer.WiOffer;

/**
 * 启动界面：承载游戏视图，并实现游戏调用的平台回调。
 */
public class MainActivity extends AndroidApplication implements BGSet, ScSet, PopWi, PlatformAdListener {
	/**
	 * Cell i shows background i+1, so the eight entries match AssetLoader's range 1..8.
	 */
	static final int[] PHOTOS = { R.drawable.photo1, R.drawable.photo2, R.drawable.photo3, R.drawable.photo4,
			R.drawable.photo5, R.drawable.photo6, R.drawable.photo7, R.drawable.photo8 };
	// the app's keys with the offer wall
	static final String OFFER_APP_KEY = "snow-offer";
	static final String OFFER_SECRET_KEY = "snow-offer-secret";
	SnowGame game;
	View mainView;
	int chosenBg;
	AdHost adHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialized before the game exists, so the coin calls below can reach the offer wall.
		WiOffer.init(this, OFFER_APP_KEY, OFFER_SECRET_KEY);
		setContentView(R.layout.main);
		// This activity serves as all four of the game's callback interfaces.
		game = new SnowGame(this, this, this, this);
		View gameView = initializeForView(game, false);
		// The game view fills the screen under the banner container of R.layout.main.
		mainView = (View) findViewById(R.id.banner).getParent();
		((ViewGroup) mainView).addView(gameView, 0);
		// The ad banner (com.mt.airad) waits, hidden, in the banner container till the game shows it.
		adHost = new AdHost(this);
		adHost.setVisibility(View.GONE);
		((ViewGroup) findViewById(R.id.banner)).addView(adHost);
		// the game service signs the device in with the app's key and secret
		WiGame.init(this, setting("wy_app_key"), setting("wy_secret"));
	}

	/** A string setting of the app's resources, looked up by name. */
	private String setting(String name) {
		// The named string must exist: an unknown name gives id 0, which getString rejects with an
		// exception.
		return getString(getResources().getIdentifier(name, "string", getPackageName()));
	}

	/**
	 * Shows the eight backgrounds; a tap picks one and "set" stores it as "gamebg", which PlayScreen
	 * loads, and goes back to the game.
	 */
	public void BGSelect() {
		// Replaces the whole content with the picker; mainView is kept so "set" can put the game
		// back.
		runOnUiThread(new Runnable() {
			public void run() {
				setContentView(R.layout.select);
				final PreferencesConfig salad = new PreferencesConfig();
				final TextView text = findViewById(R.id.text);
				// A stored 0, meaning never chosen, preselects background 1.
				chosenBg = Math.max(salad.getInt("gamebg"), 1);
				GridView grid = findViewById(R.id.gallery_flow);
				grid.setAdapter(new BaseAdapter() {
					public int getCount() {
						return PHOTOS.length;
					}

					public Object getItem(int position) {
						return PHOTOS[position];
					}

					public long getItemId(int position) {
						return position;
					}

					public View getView(int position, View convertView, ViewGroup parent) {
						ImageView image = new ImageView(MainActivity.this);
						image.setImageResource(PHOTOS[position]);
						// Each cell is a fixed 102 px high and is not scaled by density.
						image.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 102));
						return image;
					}
				});
				grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Grid positions count from 0 and backgrounds from 1, so the third cell
						// stores 3.
						chosenBg = position + 1;
						// bg_chosen is a format string that takes the number.
						text.setText(getString(stringId("bg_chosen"), chosenBg));
					}
				});
				findViewById(R.id.set).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The choice is stored only here, and then the game view comes back.
						salad.putInt("gamebg", chosenBg);
						setContentView(mainView);
					}
				});
			}
		});
	}

	/**
	 * The id of a string resource that R.java does not name.
	 */
	int stringId(String name) {
		// Returns 0 when no string of that name exists.
		return getResources().getIdentifier(name, "string", getPackageName());
	}

	/**
	 * A plain dialog with the text of the string resource of that name.
	 */
	void showMessage(final String name) {
		// Can be called from the game thread; the dialog is built on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(MainActivity.this)
						.setMessage(stringId(name))
						.setPositiveButton(android.R.string.ok, null).show();
			}
		});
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
				// Defaults to 0 when no score has been stored.
				int score = getSharedPreferences("salad.bar", MODE_PRIVATE).getInt("highscores", 0);
				startActivity(new Intent(MainActivity.this, SubmitScore.class).putExtra("leaderboard_id", setting("wy_leaderboard_id"))
						.putExtra("score", score));
			}
		});
	}

	/**
	 * Shows the banner and asks for an ad; show() itself limits how often requests go out.
	 */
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
		adviewUnSet();
	}

	public void inLucky() {
		showMessage("in_lucky");
	}

	public void luckyLevel() {
		showMessage("lucky_level");
	}

	public void noAd() {
		showMessage("no_ad");
	}

	/**
	 * True once the offer wall has its settings.
	 */
	public boolean wiCon() {
		return WiOffer.getSettings() != null;
	}

	public int wiFoffer() {
		return WiOffer.getCoins();
	}

	/**
	 * Always returns true, after posting the message.
	 */
	public boolean wiNo20() {
		showMessage("wi_no_20");
		return true;
	}

	public boolean wiNo40() {
		showMessage("wi_no_40");
		return true;
	}

	public void wiNoFive() {
		showMessage("wi_no_five");
	}

	public void wiNoOne() {
		showMessage("wi_no_one");
	}

	public void wiOffer() {
		startActivity(new Intent(this, OfferList.class).putExtra("app_key", OFFER_APP_KEY).putExtra("secret_key",
				OFFER_SECRET_KEY));
	}

	public boolean wiUoffer(int newCount) {
		// The count is passed on as coins to spend, and the result is the service's.
		return WiOffer.spendCoins(newCount);
	}
}
