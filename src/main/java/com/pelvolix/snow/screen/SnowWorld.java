/*
 * Runs the playfield of a chain-reaction snowflake game on a fixed 800x480 camera. Each round
 * scatters white flakes, plus at most one flake of each colour whose stored count is positive. The
 * player then taps once to start a chain of hits. update is the per-frame driver: it advances
 * flakes, spreads hits between overlapping flakes and removes finished ones while counting them.
 * Once no flake is still hit, it judges the round: reaching the target advances levelNum through a
 * table of flake counts and targets, while falling short costs a life and replays the round.
 * Coloured flake counts, a lucky counter and the highest level reached live as decimal strings in
 * the shared preferences object.
 */
package com.pelvolix.snow.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector3;
import com.pelvolix.snow.AssetLoader;
import com.pelvolix.snow.common.OverlapTester;
import com.pelvolix.snow.common.PreferencesConfig;
import com.pelvolix.snow.common.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SnowWorld {
	public static final int STATE_RUNNING = 0;
	public static final int STATE_NEXT_LEVEL = 1;
	public static final int STATE_GAME_OVER = 2;

	
	/**
	 * Loaded once in the constructor; generateLevel, checkLucky and checkLevelUp read and write
	 * keys through it as decimal strings parsed with Integer.parseInt.
	 */
	PreferencesConfig salad =new PreferencesConfig(); 

	public int score;

	/**
	 * White flakes still to be created by the next generateLevel; its loop spends this to zero, so
	 * it must be refilled from flowerNumPre or the level table before every regeneration.
	 */
	private int flowerNum = 5;
	/**
	 * White flake count of the current level, kept because flowerNum is consumed while generating.
	 */
	public int flowerNumPre = 5;

	/**
	 * leftNum is the number of non-touch flakes to remove to reach the level's target. snowRN
	 * counts those removed this round, snowWhiteCom counts removed white flakes, and leftflower is
	 * leftNum minus snowRN, which can go below zero.
	 */
	public int leftNum = 1;
	public int snowRN = 0;
	public int snowWhiteCom = 0;
	public int leftflower = 1;

	/**
	 * Set when the player's tap hits a flake; while true, no further taps are read until the round
	 * is judged.
	 */
	public boolean touchedflag = false;

	public boolean levelComplete = false;

	public boolean gameoverflag = false;
	
	public boolean showinlucky = false;
	public boolean shownoad = false;
	
	/**
	 * Lucky awards given this run; the next one needs a score of (luckyAwarded+6)*10000, so 60000
	 * first, then 70000.
	 */
	private int luckyAwarded = 0;

	// 0 not good , 1 good , 2 very good , 3 perfect 

	public int levelCompleteType = 3;

	public int levelNum = 0;

	/**
	 * Progress on a 0..118 scale, filled by loaderlength.
	 */
	public float length = 0;

	public int life = 5;

	public final List<Snowflake> snows;
	public final Random rand;
	/**
	 * Fixed to the same 800x480 space the flakes are spawned in, so unprojected touches land in
	 * flake coordinates.
	 */
	OrthographicCamera guiCam;
	
	Vector3 touchPoint;
	Vector3 pretouchPoint;


	public SnowWorld() {

		guiCam = new OrthographicCamera(800, 480);
		guiCam.position.set(800 / 2, 480 / 2, 0);
		
		touchPoint = new Vector3();
		pretouchPoint = new Vector3();

		this.snows = new ArrayList<Snowflake>();
		this.rand = new Random();
		
		salad.getPreferences();
	}

	public void generateLevel() {

		// Removing the list from itself empties it before the new round is laid out.
		snows.removeAll(snows);

		// white
		while (flowerNum >= 1) {
			int type = Snowflake.TYPE_WHITE;
			float x = rand.nextFloat() * 800;
			float y = rand.nextFloat() * 480;
			int angle = rand.nextInt(360);
			// Each axis direction is +1 or -1 with roughly equal chance.
			int moveflagX = rand.nextFloat() > 0.5 ? 1 : -1;
			int moveflagY = rand.nextFloat() > 0.5 ? 1 : -1;
			Snowflake snow = new Snowflake(type, x, y, 20, angle, moveflagX,moveflagY);
			snows.add(snow);
			flowerNum--;
		}

		int yellowCount = Integer.parseInt(salad.get("ye"));
		int greenCount = Integer.parseInt(salad.get("gr"));
		int blueCount = Integer.parseInt(salad.get("bl"));
		int blackCount = Integer.parseInt(salad.get("bk"));
		int orangeCount = Integer.parseInt(salad.get("or"));
		int purpleCount = Integer.parseInt(salad.get("pp"));

		//			small snows

		if (yellowCount > 0) {
			yellowCount--;
			salad.put("ye", yellowCount+"");
			int type = Snowflake.TYPE_YELLOW;
			float x = rand.nextFloat() * 800;
			float y = rand.nextFloat() * 480;
			int angle = rand.nextInt(360);
			int moveflagX = rand.nextFloat() > 0.5 ? 1 : -1;
			int moveflagY = rand.nextFloat() > 0.5 ? 1 : -1;
			Snowflake snow = new Snowflake(type, x, y, 14, angle, moveflagX,moveflagY);
			snows.add(snow);

		}

		if (blackCount > 0) {
			blackCount--;
			salad.put("bk", blackCount+"");
			int type = Snowflake.TYPE_BLACK;
			float x = rand.nextFloat() * 800;
			float y = rand.nextFloat() * 480;
			int angle = rand.nextInt(360);
			int moveflagX = rand.nextFloat() > 0.5 ? 1 : -1;
			int moveflagY = rand.nextFloat() > 0.5 ? 1 : -1;
			Snowflake snow = new Snowflake(type, x, y, 14, angle, moveflagX,moveflagY);
			snows.add(snow);
		}

		if (greenCount > 0) {
			greenCount--;
			salad.put("gr", greenCount+"");
			int type = Snowflake.TYPE_GREEN;
			float x = rand.nextFloat() * 800;
			float y = rand.nextFloat() * 480;
			int angle = rand.nextInt(360);
			int moveflagX = rand.nextFloat() > 0.5 ? 1 : -1;
			int moveflagY = rand.nextFloat() > 0.5 ? 1 : -1;
			Snowflake snow = new Snowflake(type, x, y, 14, angle, moveflagX,moveflagY);
			snows.add(snow);
		}

		if (purpleCount > 0) {
			purpleCount--;
			salad.put("pp", purpleCount+"");
			int type = Snowflake.TYPE_PURPLE;
			float x = rand.nextFloat() * 800;
			float y = rand.nextFloat() * 480;
			int angle = rand.nextInt(360);
			int moveflagX = rand.nextFloat() > 0.5 ? 1 : -1;
			int moveflagY = rand.nextFloat() > 0.5 ? 1 : -1;
			Snowflake snow = new Snowflake(type, x, y, 14, angle, moveflagX,moveflagY);
			snows.add(snow);
		}

		if (blueCount > 0) {
			blueCount--;
			salad.put("bl", blueCount+"");
			int type = Snowflake.TYPE_BLUE;
			float x = rand.nextFloat() * 800;
			float y = rand.nextFloat() * 480;
			int angle = rand.nextInt(360);
			int moveflagX = rand.nextFloat() > 0.5 ? 1 : -1;
			int moveflagY = rand.nextFloat() > 0.5 ? 1 : -1;
			Snowflake snow = new Snowflake(type, x, y, 14, angle, moveflagX,moveflagY);
			snows.add(snow);
		}

		if (orangeCount > 0) {
			orangeCount--;
			salad.put("or", orangeCount+"");
			int type = Snowflake.TYPE_ORANGE;
			float x = rand.nextFloat() * 800;
			float y = rand.nextFloat() * 480;
			int angle = rand.nextInt(360);
			int moveflagX = rand.nextFloat() > 0.5 ? 1 : -1;
			int moveflagY = rand.nextFloat() > 0.5 ? 1 : -1;
			Snowflake snow = new Snowflake(type, x, y, 14, angle, moveflagX,moveflagY);
			snows.add(snow);
		}

	}
	
	public void loaderlength(){
		// Computed in int before assignment, so the fraction is truncated: snowRN 3 and leftNum 4
		// give 354/4 = 88.
		length =  snowRN*118/leftNum;
	}

	public void upGrade(){
		
		
		

	}

	/**
	 * Order per frame: move flakes and note any still hit, spread hits and remove finished flakes,
	 * judge the round, award lucky, then read a new tap.
	 */
	public void update() {

		boolean snowhit = false;
		int len = snows.size();
		for (int i = 0; i < len; i++) {
			Snowflake snow = snows.get(i);
			if (snow.state == Snowflake.STATE_NORMAL)
				snow.update();
			if (snow.state == Snowflake.STATE_HIT) {
				snowhit = true;
			}
			// Every flake rotates one step per frame, whatever its state.
			snow.angle--;
		}

		checkSnowsCollisions();
		
		loaderlength();

		if (life <= 0){
			gameoverflag = true;
		}

		// A round is judged only after a tap has hit, no flake is still in the hit state, and
		// lives remain.
		if ( !snowhit && touchedflag && life > 0) {

			if (leftflower <= 0) {

				// flowerNumPre - snowWhiteCom is the number of white flakes left unremoved; with 7
				// white and 5 removed, 2 remain and levelCompleteType becomes 2, while 3 or more
				// give 3 and none gives 0.
				if ( (flowerNumPre - snowWhiteCom) >= 3) {

					levelComplete = true;
					levelCompleteType = 3;

				} else if ((flowerNumPre - snowWhiteCom) == 2) {

					levelComplete = true;
					levelCompleteType = 2;

				} else if ((flowerNumPre - snowWhiteCom) == 1) {

					levelComplete = true;
					levelCompleteType = 1;

				} else {

					levelComplete = true;
					levelCompleteType = 0;

				}

				// Must run before generateLevel, because it sets flowerNum and leftNum for the new
				// level.
				checkLevelUp();

				generateLevel();

				touchedflag = false;

			} else if (leftflower > 0) {
				// Target missed: the same level is rebuilt with its white count restored from
				// flowerNumPre and its counters cleared.
				life--;

				flowerNum = flowerNumPre;

				snowRN = 0;
				snowWhiteCom = 0;

				leftflower = leftNum;

				generateLevel();

				touchedflag = false;

			}
		} 
		
		// Checked every frame; at most one award per frame, so a large score jump is paid over
		// several frames.
		checkLucky();
		
		

		// Taps are only read while no tap has yet hit a flake this round.
		if (!touchedflag)
			checkTouch();

		// A list still empty after the round was judged forces a fresh round; a round judged above
		// has already made its flakes.
		if (snows.size() == 0) {
			generateLevel();
			touchedflag = false;
		}

	}

	private void checkLucky() {
		if( score >= (luckyAwarded+6)*10000 ){
			luckyAwarded ++;
			int n = Integer.parseInt(salad.get("lucky"));
			n ++;
			salad.put("lucky", n+"");
		}
	}

	private void checkTouch() {

		// justTouched reports a tap on one frame only, so each tap is handled once.
		if (Gdx.input.justTouched()) {
			guiCam.update();
			guiCam.unproject(touchPoint.set(Gdx.input.getX(), Gdx.input.getY(),
					0));

			// Only taps inside the band 30 < y < 450 are accepted.
			if (touchPoint.x < 800
					&& touchPoint.y < (450)
					&& touchPoint.y > (30)) {

				// A TYPE_TOUCH flake with no motion is placed at the tap; it is excluded from
				// snowRN and score when removed.
				int type = Snowflake.TYPE_TOUCH;
				int angle = rand.nextInt(360);
				Snowflake snow = new Snowflake(type, touchPoint.x,
						touchPoint.y, 14, angle, 0, 0);
				snows.add(snow);

				int len = snows.size();
				// Only the first normal flake overlapping the tap is hit directly, after which the
				// loop returns. If none overlaps, touchedflag stays false and another tap is
				// allowed, while the touch flake remains in the list.
				for (int i = 0; i < len; i++) {
					Snowflake snow1 = snows.get(i);
					if (snow1.state == Snowflake.STATE_NORMAL
							&& OverlapTester.overlapTouched(snow1, touchPoint.x,
									touchPoint.y)) {
						snow1.state = Snowflake.STATE_HIT;

						touchedflag = true;
						return;
					}

				}

			}
		}
	}

	private void checkLevelUp() {
		levelNum++;
		// luckyle holds the highest level reached; showinlucky and shownoad are raised only when
		// level 10 or 20 is first passed beyond that stored record.
		if(Integer.parseInt(salad.get("luckyle")) < levelNum){
			if( levelNum == 10)
				showinlucky = true;
			if(levelNum == 20)
				shownoad = true;
			
			salad.put("luckyle", levelNum+"");
		}


		// Each case sets white flakes and target for the new level; levels above 70 use the
		// default of 20 and 18.
		switch (levelNum) {
		case 1: {
			flowerNum = 7;
			leftNum =  2;
		}
			break;
		case 2: {
			flowerNum = 9;
			leftNum =  3;
		}
			break;
		case 3: {
			flowerNum = 12;
			leftNum =  4;
		}
			break;
		case 4: {
			flowerNum = 16;
			leftNum =  5;
		}
			break;		
		case 5: {
			flowerNum = 16;
			leftNum =  7;
		}
			break;
		case 6: {
			flowerNum = 17;
			leftNum =  9;
		}
			break;
		case 7: {
			flowerNum = 17;
			leftNum =  10;
		}
			break;
		case 8: {
			flowerNum = 19;
			leftNum = 11;
		}
			break;
		case 9: {
			flowerNum = 23;
			leftNum = 15;
		}
			break;
		case 10: {
			flowerNum = 34;
			leftNum = 20;
		}
			break;
		case 11: {
			flowerNum = 36;
			leftNum = 26;
		}
			break;
		case 12: {
			flowerNum = 38;
			leftNum = 30;
		}
			break;
		case 13: {
			flowerNum = 40;
			leftNum = 32;
		}
			break;
		case 14: {
			flowerNum = 44;
			leftNum = 38;
		}
			break;
		case 15: {
			flowerNum = 50;
			leftNum = 42;
		}
			break;
		case 16: {
			flowerNum = 56;
			leftNum = 46;
		}
			break;
		case 17: {
			flowerNum = 54;
			leftNum = 48;
		}
			break;
		case 18: {
			flowerNum = 56;
			leftNum = 50;
		}
			break;
		case 19: {
			flowerNum = 52;
			leftNum = 46;
		}
			break;
		case 20: {
			flowerNum = 51;
			leftNum = 45;
		}
			break;
		case 21: {
			flowerNum = 40;
			leftNum = 36;
		}
			break;
		case 22: {
			flowerNum = 36;
			leftNum = 32;
		}
			break;
		case 23: {
			flowerNum = 31;
			leftNum = 27;
		}
			break;
		case 24: {
			flowerNum = 28;
			leftNum = 26;
		}
			break;
		case 25: {
			flowerNum = 26;
			leftNum = 22;
		}
			break;
		case 26: {
			flowerNum = 24;
			leftNum = 22;
		}
			break;
		case 27: {
			flowerNum = 22;
			leftNum = 18;
		}
			break;
		case 28: {
			flowerNum = 21;
			leftNum = 16;
		}
			break;
		case 29: {
			flowerNum = 20;
			leftNum = 13;
		}
			break;
		case 30: {
			flowerNum = 20;
			leftNum = 14;
		}
			break;
		case 31: {
			flowerNum = 19;
			leftNum = 13;
		}
			break;
		case 32: {
			flowerNum = 19;
			leftNum = 11;
		}
			break;
		case 33: {
			flowerNum = 18;
			leftNum = 12;
		}
			break;
		case 34: {
			flowerNum = 18;
			leftNum = 11;
		}
			break;
		case 35: {
			flowerNum = 16;
			leftNum = 10;
		}
			break;
		case 36: {
			flowerNum = 16;
			leftNum = 11;
		}
			break;
		case 37: {
			flowerNum = 15;
			leftNum = 10;
		}
			break;
		case 38: {
			flowerNum = 14;
			leftNum = 9;
		}
			break;
		case 39: {
			flowerNum = 14;
			leftNum = 8;
		}
			break;
		case 40: {
			flowerNum = 12;
			leftNum = 7;
		}
			break;
		case 41: {
			flowerNum = 11;
			leftNum = 6;
		}
			break;
		case 42: {
			flowerNum = 10;
			leftNum = 5;
		}
			break;
		case 43: {
			flowerNum = 9;
			leftNum = 4;
		}
			break;
		case 44: {
			flowerNum = 9;
			leftNum = 5;
		}
			break;
		case 45: {
			flowerNum = 8;
			leftNum = 4;
		}
			break;
		case 46: {
			flowerNum = 8;
			leftNum = 5;
		}
			break;
		case 47: {
			flowerNum = 7;
			leftNum = 4;
		}
			break;
		case 48: {
			flowerNum = 6;
			leftNum = 3;
		}
			break;
		case 49: {
			flowerNum = 9;
			leftNum = 5;
		}
		break;
		case 50: {
			flowerNum = 12;
			leftNum = 9;
		}
		break;
		case 51: {
			flowerNum = 14;
			leftNum = 10;
		}
		break;
		case 52: {
			flowerNum = 16;
			leftNum = 11;
		}
		break;
		case 53: {
			flowerNum = 17;
			leftNum = 12;
		}
		break;
		case 54: {
			flowerNum = 19;
			leftNum = 14;
		}
		break;
		case 55: {
			flowerNum = 21;
			leftNum = 17;
		}
		break;
		case 56: {
			flowerNum = 23;
			leftNum = 18;
		}
		break;
		case 57: {
			flowerNum = 25;
			leftNum = 20;
		}
		break;
		case 58: {
			flowerNum = 26;
			leftNum = 20;
		}
		break;
		case 59: {
			flowerNum = 28;
			leftNum = 23;
		}
		break;
		case 60: {
			flowerNum = 30;
			leftNum = 26;
		}
		break;
		case 61: {
			flowerNum = 32;
			leftNum = 28;
		}
		break;
		case 62: {
			flowerNum = 34;
			leftNum = 30;
		}
		break;
		case 63: {
			flowerNum = 36;
			leftNum = 32;
		}
		break;
		case 64: {
			flowerNum = 39;
			leftNum = 35;
		}
		break;
		case 65: {
			flowerNum = 42;
			leftNum = 38;
		}
		break;
		case 66: {
			flowerNum = 44;
			leftNum = 40;
		}
		break;
		case 67: {
			flowerNum = 47;
			leftNum = 42;
		}
		break;
		case 68: {
			flowerNum = 50;
			leftNum = 45;
		}
		break;
		case 69: {
			flowerNum = 53;
			leftNum = 48;
		}
		break;
		case 70: {
			flowerNum = 48;
			leftNum = 45;
		}
		break;
		default: {
			flowerNum = 20;
			leftNum = 18;
		}
		break;

		}

		
		// Counters are cleared for the new round, and flowerNumPre copies flowerNum before
		// generateLevel spends it.
		snowRN = 0;
		snowWhiteCom = 0;
		leftflower = leftNum;
		
		flowerNumPre = flowerNum;
		
		
	}

	private void checkSnowsCollisions() {
		int len = snows.size();
		for (int i = 0; i < len; i++) {
			Snowflake snow = snows.get(i);
			// A hit flake plays the collide sound once, clearing its sound flag, then marks every
			// normal flake it overlaps as hit, provided both widths exceed 1. Flakes marked here
			// spread further when the outer loop reaches them, in this or a later frame.
			if (snow.state == Snowflake.STATE_HIT){ // snow is hit
				if (snow.sound){
					if(Settings.soundEnabled) AssetLoader.collideSound.play();
					snow.sound = false;
				}
				for (int j = 0; j < len; j++) {
					Snowflake snow2 = snows.get(j);
					if (snow2.state == Snowflake.STATE_NORMAL
							&& OverlapTester.overlaped(snow, snow2)
							&& snow.width > 1 && snow2.width>1 ) {
						snow2.state = Snowflake.STATE_HIT;
					}
				}

			}

			// STATE_REMOVE on a flake means it has finished and is taken out of the list.
			if (snow.state == Snowflake.STATE_REMOVE) {
				snows.remove(snow);
				//  calculate score
				if(snow.type != Snowflake.TYPE_TOUCH){
					snowRN ++;
				}
				
				if(snow.type == Snowflake.TYPE_WHITE){
					snowWhiteCom ++;
				}
				
				// Recomputed after every removal so it always matches the current snowRN.
				leftflower = leftNum - snowRN ;
				
				if(snow.type != Snowflake.TYPE_TOUCH){
					score += 50;
				}
				// len is refreshed after each removal so that the loop bound matches the list, and i
				// steps back so the flake that moved into its place is not skipped.
				len = snows.size();
				i--;
			}
		}
	}

	/**
	 * Resets to the level-0 state of 5 white flakes and a target of 1 with 5 lives, then builds a
	 * round. It leaves levelComplete and the stored preference counts unchanged.
	 */
	public void retry(){
		flowerNum = 5;
		flowerNumPre = 5;
		leftNum = 1;
		snowRN = 0;
		snowWhiteCom = 0;
		leftflower = 1;
		touchedflag = false;

		gameoverflag = false;

		levelNum = 0;

		life = 5;

		score = 0;
		luckyAwarded = 0;

		generateLevel();

	}
	
	/**
	 * Lets the screen clear the flag that update sets when a level is cleared.
	 */
	public void setLevelComplete(boolean levelComplete) {
		this.levelComplete = levelComplete;
	
	}

}
