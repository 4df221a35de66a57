/*
 * Runs the main menu screen: a fixed set of menu buttons, plus three panels that slide in over
 * them (paged help, a shop and a spinning reward wheel). render draws the background, then the
 * menu and ring, then each open panel's present method followed by its update method, all in one
 * batch. The flags mainflag, helpflag, moreflag and flyflag decide which panel reads input.
 * Buttons act on press then release: while a finger is down, a hit rectangle swaps its button to
 * the pressed region and sets a touch flag, and the action runs on the first frame with no touch.
 * Counters such as lucky, ljxf and the per-colour totals are stored as strings in salad, and
 * purchases go through offerWall.
 */
package com.pelvolix.snow.screen;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.pelvolix.snow.AssetLoader;
import com.pelvolix.snow.common.GameScreen;
import com.pelvolix.snow.common.OverlapTester;
import com.pelvolix.snow.common.PreferencesConfig;
import com.pelvolix.snow.ui.Assets;

import java.util.Random;

public class MS extends GameScreen {
	/**
	 * Label of the latest wheel result, set by flySwitch when a spin ends and drawn by presentFly
	 * after that.
	 */
	private String flyreward;
	private float touchF, touchS; // x of the first and the latest touch while swiping the help pages
	/**
	 * A touch-named flag is set while a finger is inside its button and is consumed on release.
	 * touchFlyCom is true while no spin runs and helpMoveStop is true while no help page is
	 * sliding, so both start true.
	 */
	private boolean touchStart, touchSet, touchScore, touchHelp, touchMore, touchFull, touchLuck, touchMoreback,
			touchFlyback, touchFlydui, touchMorefree, touchFlyStart, touchFlyCom = true, touchMoreblack,
			touchMoreorange, touchMoregreen, touchMorepurple, touchMoreyellow, touchMoreblue, helpInit, helpTouchbegin,
			helpTouchNumFlag, helpMoveStop = true, helpclose, flySwitch, flyInit, touchFlyNum;
	/**
	 * Every counter read here is a string, so a non-numeric stored value makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	PreferencesConfig salad = new PreferencesConfig();
	private boolean helpflag = false, moreflag = false, mainflag = true, flyflag = false, luckyZero = false;
	/**
	 * flyTime counts frames since the current spin was armed and drives the slowing schedule in
	 * realFly.
	 */
	private float flyAngle = 20, flyTime = 0;
	/**
	 * flyNum counts wheel steps and is never reset on this screen, so each reward depends on all
	 * spins since construction. helpIndex is the help page shown and helpMoveNum the page being
	 * moved to (1..7). lucky is the stored number of spins left.
	 */
	private int flyNum = 0, welcome = 0, ringFlag = 1, helptouchtime = 0, helpMove = 0, helpMoveNum = 0, helpIndex = 1,
			lucky = 0, ljxf = 0;
	private float ringtime = 0, helpPreX = 0;
	private boolean firstwelcome = true;
	long elapsed = 0;
	/**
	 * Virtual 800x480 space centred at (400, 240), so (0, 0) is the bottom-left corner. Every
	 * position and rectangle in this class uses these units.
	 */
	OrthographicCamera guiCam = new OrthographicCamera(800, 480);
	BitmapFont pupfont, canyfont, numfont;
	private final Random rand;
	/**
	 * Frames a spin lasts, drawn once in the constructor, so every spin on this screen instance
	 * has the same length.
	 */
	private int flyTotalTime;
	private SpriteBatch batch;
	private Vector3 touchPoint;
	BGSet bgSettings;
	ScSet scoreSettings;
	PopWi popupManager;
	PlatformAdListener offerWall;
	private Sprite helpbg, helplong, morebg, flybg, ring, fly;
	private Image flyon;
	public Image start, set;
	private Image luckybar;
	public Image score, help, more, close, flyback, flydui, moreback, morefree,
					black, orange, green, purple, yellow, blue;
	private Image inform;
	/**
	 * Hit areas are fixed screen rectangles and do not follow the slide-in offset, so they line up
	 * with the panel buttons only once the panel rests at x = 0.
	 */
	Rectangle startRec, setRec, luckRec, scoreRec, helpRec, moreRec, closeRec, morebackRec, morefreeRec, flyRec,
					flybackRec, flyduiRec, blackRec, orangeRec, greenRec, purpleRec, yellowRec, blueRec;

	/**
	 * Builds every sprite, button and hit rectangle once. Panel sprites start at x = 800, just
	 * past the right edge, and presentHelp, presentMore and presentFly slide them in.
	 */
	public MS(Game game, BGSet bgSettings, ScSet scoreSettings, PopWi popupManager, PlatformAdListener offerWall) {
		super(game);
		guiCam.position.set(800 / 2, 480 / 2, 0);
		// Both asset sets must be loaded first, because every region below is taken from
		// AssetLoader or Assets.atlasbtns.
		AssetLoader.load();
		Assets.load();
		pupfont = new BitmapFont(Gdx.files.internal("data/pup.fnt"), Gdx.files.internal("data/pup.png"), false);
		canyfont = new BitmapFont(Gdx.files.internal("data/chi3.fnt"), Gdx.files.internal("data/chi3.png"), false);
		numfont = new BitmapFont(Gdx.files.internal("data/num.fnt"), Gdx.files.internal("data/num.png"), false);
		ljxf = Integer.parseInt(salad.get("ljxf"));
		offerWall.adviewUnSet();
		luckyZero = Boolean.parseBoolean(salad.get("luckyZero"));
		rand = new Random();
		// nextInt(400) returns 0..399, so a spin lasts 200..599 frames; a draw of 0 gives 200.
		flyTotalTime = rand.nextInt(400) + 200;
		salad.getPreferences();
		firstwelcome = Boolean.parseBoolean(salad.get("welcomeFlag"));
		batch = new SpriteBatch();
		touchPoint = new Vector3();
		this.bgSettings = bgSettings;
		this.scoreSettings = scoreSettings;
		this.popupManager = popupManager;
		this.offerWall = offerWall;
		helpbg = new Sprite(AssetLoader.helpbgRegion);
		helpbg.setPosition(800, 0);
		helplong = new Sprite(AssetLoader.helplongRegion);
		// 916 is 800 + 116, which keeps the help strip at the same offset from helpbg that it has
		// when the panel rests at 0 with the strip at 116.
		helplong.setPosition(916, 110);
		morebg = new Sprite(AssetLoader.morebgRegion);
		morebg.setPosition(800, 0);
		flybg = new Sprite(AssetLoader.luckbgRegion);
		flybg.setPosition(800, 0);
		ring = new Sprite(Assets.atlasbtns.findRegion("qicai"));
		// Same position as the start button, so the rotating ring is drawn around it.
		ring.setPosition(627, 44.16f);
		fly = new Sprite(AssetLoader.flyRegion);
		fly.setPosition(800, 20);
		flyon = new Image(Assets.atlasbtns.findRegion("flystart1"));
		flyon.x = 328;
		flyon.y = 156;
		start = new Image(Assets.atlasbtns.findRegion("kaishi1"));
		start.x = 627;
		start.y = 44.16f;
		set = new Image(Assets.atlasbtns.findRegion("shezhi1"));
		set.x = 30;
		set.y = 85;
		luckybar = new Image(Assets.atlasbtns.findRegion("luck1"));
		luckybar.x = 328;
		luckybar.y = 84;
		lucky = Integer.parseInt(salad.get("lucky"));

		score = new Image(Assets.atlasbtns.findRegion("jifenbang1"));
		score.x = 327;
		score.y = 250;
		help = new Image(Assets.atlasbtns.findRegion("youxishuoming1"));
		help.x = 327;
		help.y = 194;
		more = new Image(Assets.atlasbtns.findRegion("duocaixiaoxuehua1"));
		more.x = 327;
		more.y = 137;
		close = new Image(Assets.atlasbtns.findRegion("back1"));
		close.y = 22;
		flyback = new Image(Assets.atlasbtns.findRegion("shopback1"));
		flyback.y = 30;
		flydui = new Image(Assets.atlasbtns.findRegion("flydui1"));
		flydui.y = 30;

		moreback = new Image(Assets.atlasbtns.findRegion("shopback1"));
		moreback.y = 45;
		morefree = new Image(Assets.atlasbtns.findRegion("shopfree1"));
		morefree.y = 27;
		black = new Image(Assets.atlasbtns.findRegion("balck1"));
		black.y = 88;
		orange = new Image(Assets.atlasbtns.findRegion("orenge1"));
		orange.y = 88;
		green = new Image(Assets.atlasbtns.findRegion("green1"));
		green.y = 88;
		purple = new Image(Assets.atlasbtns.findRegion("purple1"));
		purple.y = 88;
		yellow = new Image(Assets.atlasbtns.findRegion("yellow1"));
		yellow.y = 88;
		blue = new Image(Assets.atlasbtns.findRegion("blue1"));
		blue.y = 88;

		inform = new Image(Assets.atlasbtns.findRegion("inform"));
		inform.x = 496;
		inform.y = 110;

		// Each rectangle is x, y, width, height in guiCam units and is tested against the
		// unprojected touch point.
		startRec = new Rectangle(627, 44.16f, 100, 100);
		setRec = new Rectangle(30, 85, 138, 42);
		luckRec = new Rectangle(333, 81, 155, 45);
		scoreRec = new Rectangle(333, 250, 155, 45);
		helpRec = new Rectangle(333, 194, 155, 45);
		moreRec = new Rectangle(333, 138, 155, 45);
		closeRec = new Rectangle(305, 30, 190, 46);
		morebackRec = new Rectangle(98, 43, 65, 45);
		morefreeRec = new Rectangle(684, 27, 65, 81);
		flyRec = new Rectangle(425, 156, 120, 120);
		flybackRec = new Rectangle(700, 32, 60, 47);
		flyduiRec = new Rectangle(30, 35, 200, 47);

		// Hit areas for the six shop colour buttons, in one row at y = 80.
		blackRec = new Rectangle(183, 80, 52, 38);
		orangeRec = new Rectangle(270, 80, 52, 38);
		greenRec = new Rectangle(354, 80, 52, 38);
		purpleRec = new Rectangle(448, 80, 52, 38);
		yellowRec = new Rectangle(536, 80, 52, 38);
		blueRec = new Rectangle(620, 80, 52, 38);

	}

	@Override
	public void render(float delta) {
		// Covers the whole frame with the background drawn in its own pass, then the menu, the
		// ring and each open panel in a second pass.
		super.render(delta);

		guiCam.update();
		batch.setProjectionMatrix(guiCam.combined);

		// The background is opaque, so drawing it with blending off costs nothing visually.
		// Blending is turned back on before the buttons, which need alpha.
		batch.disableBlending();
		batch.begin();
		batch.draw(AssetLoader.menubgRegion, 0, 0, 800, 480);
		batch.end();

		batch.enableBlending();
		batch.begin();
		// Draw order sets layering: the menu first, then the ring, then any open panel on top in
		// the same batch.
		presentMenu();

		presentRing();
		updateMenu();
		if (helpflag) {
			presentHelp();
			updateHelp();
		}
		// Runs every frame even with the shop closed; with moreflag false it only takes the
		// release branch, which resets the button regions and finds no flag to act on.
		updateShop();
		if (moreflag) {
			presentMore();
		}
		if (flyflag) {
			presentFly();
			updateFly();
		}
		batch.end();
	}

	/**
	 * Wheel panel input. While a finger is down and no spin runs, the first hit among back, flydui
	 * and the wheel sets the pressed state and returns early. Pressing the wheel arms a spin at
	 * once rather than on release. The release branch handles back and flydui. The trailing block
	 * advances a running spin every frame, whether or not the screen is touched.
	 */
	private void updateFly() {
		if (Gdx.input.isTouched() && touchFlyCom) {
			guiCam.unproject(touchPoint.set(Gdx.input.getX(), Gdx.input.getY(), 0));
			if (OverlapTester.pointInRectangle(flybackRec, touchPoint.x, touchPoint.y)) {
				flyback.setRegion(Assets.atlasbtns.findRegion("shopback2"));
				touchFlyback = true;
				return;
			} else {
				touchFlyback = false;
				flyback.setRegion(Assets.atlasbtns.findRegion("shopback1"));
				if (OverlapTester.pointInRectangle(flyduiRec, touchPoint.x, touchPoint.y)) {
					flydui.setRegion(Assets.atlasbtns.findRegion("flydui2"));
					touchFlydui = true;
					return;
				} else {
					touchFlydui = false;
					flydui.setRegion(Assets.atlasbtns.findRegion("flydui1"));
					if (OverlapTester.pointInRectangle(flyRec, touchPoint.x, touchPoint.y) && touchFlyCom) {
						flyon.setRegion(Assets.atlasbtns.findRegion("flystart2"));
						// With spins left, arming resets flyTime to 0 and sets touchFlyNum so the
						// trailing block charges one spin. With none left, only luckyZero is
						// recorded, both in the field and in the store.
						if (lucky > 0) {
							flyTime = 0;
							flyAngle = rand.nextInt(20) + 10;
							touchFlyStart = true;
							touchFlyNum = true;
							return;
						} else {
							luckyZero = true;
							salad.put("luckyZero", "true");
							System.out.println("lucky <= 0");
						}
					} else {
						flyon.setRegion(Assets.atlasbtns.findRegion("flystart1"));
					}
				}
			}
		} else {
			flyback.setRegion(Assets.atlasbtns.findRegion("shopback1"));
			flyon.setRegion(Assets.atlasbtns.findRegion("flystart1"));
			flydui.setRegion(Assets.atlasbtns.findRegion("flydui1"));

			// Back hides the wheel panel and returns input to the menu. flybg goes back to x = 800
			// so the next opening slides in again.
			if (touchFlyback) {
				AssetLoader.moveSound.play();
				flyflag = false;
				mainflag = true;
				flybg.setPosition(800, 0);
				touchFlyback = false;
			}
			if (touchFlydui) {
				AssetLoader.clickSound.play();
				// The && short-circuits, so wiUoffer(2) is only asked when wiCon is true. On
				// success one spin is added and 5 is added to ljxf. ljxf is re-read from the store
				// before the increment, so the saved value is what grows.
				if (offerWall.wiCon() && offerWall.wiUoffer(2)) {
					lucky++;
					salad.put("lucky", lucky + "");
					ljxf = Integer.parseInt(salad.get("ljxf"));
					ljxf += 5;
					salad.put("ljxf", ljxf + "");
				}
				touchFlydui = false;
			}
		}
		// lucky is decremented only on a frame where arming set touchFlyNum, and never below 0.
		// realFly then runs each frame until it clears touchFlyStart.
		if (touchFlyStart && lucky >= 0) {
			if (touchFlyNum && lucky > 0) {
				lucky--;
				salad.put("lucky", lucky + "");
				touchFlyNum = false;
			}
			realFly();
		}

	}

	private void presentFly() {
		if (flybg.getX() > 0) {
			// Slides 30 units per frame: 800, 770, ..., 20, then -10, after which the else branch
			// snaps to 0, so the slide takes 27 frames plus the snap.
			flybg.translate(-30, flybg.getY());
		} else {
			flybg.setPosition(0, 0);
		}
		flybg.draw(batch);

		// Wheel and buttons are placed relative to flybg's x, so they slide in with it.
		fly.setPosition(flybg.getX() + 285, 20);
		fly.draw(batch, 1);

		flyon.x = flybg.getX() + 410;
		flyon.draw(batch, 1);
		flyback.x = flybg.getX() + 700;
		flyback.draw(batch, 1);
		flydui.x = flybg.getX() + 30;
		flydui.draw(batch, 1);
		// The x offset moves left by 10 for two digits so the number stays aligned; counts of 100
		// or more are drawn as "99".
		if (lucky < 10) {
			pupfont.draw(batch, lucky + "", flybg.getX() + 180, 325);
		} else if (lucky < 100) {
			pupfont.draw(batch, lucky + "", flybg.getX() + 170, 325);
		} else
			pupfont.draw(batch, "99", flybg.getX() + 170, 325);
		// flyInit is set when the panel opens and cleared by realFly's first step, so no result
		// shows before a spin. The flySwitch flag is one-shot, so each finished spin pays its
		// reward once.
		if (touchFlyCom && !flyInit) {
			if (flySwitch) {
				flySwitch();
				flySwitch = false;
			}
			// The first line is drawn at full size and the second at 0.8; the scale persists on
			// canyfont, so it is set back before the first line on every frame.
			canyfont.setScale(1f);
			canyfont.draw(batch, "恭喜您", flybg.getX() + 90, 230);
			canyfont.setScale(0.8f);
			canyfont.draw(batch, "获得" + flyreward, flybg.getX() + 25, 160);
		}

	}

	/**
	 * flyNum % 16 picks one of 16 wheel slots; each step turns the wheel 22.5 degrees, and 16 ×
	 * 22.5 = 360. Cases 2, 6, 10 and 14 add nothing. Every other case reads one stored counter,
	 * adds a fixed amount and writes it back as a string. Example: flyNum 35 gives 35 % 16 = 3,
	 * which adds 10 to "or".
	 */
	private void flySwitch() {
		switch (flyNum % 16) {
		case 0:
			flyreward = "橙色雪花20个";
			salad.put("or", Integer.parseInt(salad.get("or")) + 20 + "");
			break;
		case 1:
			flyreward = "黑色雪花60个";
			salad.put("bk", Integer.parseInt(salad.get("bk")) + 60 + "");
			break;
		case 2:
		case 6:
		case 10:
		case 14:
			flyreward = "一个谢谢参与";
			break;
		case 3:
			flyreward = "橙色雪花10个";
			salad.put("or", Integer.parseInt(salad.get("or")) + 10 + "");
			break;
		case 4:
			flyreward = "蓝色雪花30个";
			salad.put("bl", Integer.parseInt(salad.get("bl")) + 30 + "");
			break;
		case 5:
			flyreward = "黄色雪花20个";
			salad.put("ye", Integer.parseInt(salad.get("ye")) + 20 + "");
			break;
		case 7:
			flyreward = "黑色雪花20个";
			salad.put("bk", Integer.parseInt(salad.get("bk")) + 20 + "");
			break;
		case 8:
			flyreward = "绿色雪花20个";
			salad.put("gr", Integer.parseInt(salad.get("gr")) + 20 + "");
			break;
		case 9:
			flyreward = "紫色雪花10个";
			salad.put("pp", Integer.parseInt(salad.get("pp")) + 10 + "");
			break;
		case 11:
			flyreward = "蓝色雪花10个";
			salad.put("bl", Integer.parseInt(salad.get("bl")) + 10 + "");
			break;
		case 12:
			flyreward = "黄色雪花10个";
			salad.put("ye", Integer.parseInt(salad.get("ye")) + 10 + "");
			break;
		case 13:
			flyreward = "绿色雪花20个";
			salad.put("gr", Integer.parseInt(salad.get("gr")) + 20 + "");
			break;
		case 15:
			flyreward = "紫色雪花20个";
			salad.put("pp", Integer.parseInt(salad.get("pp")) + 20 + "");
			break;
		default:
			flyreward = "nothing";
			break;
		}

	}

	/**
	 * Steps the wheel less often as the spin goes on. Example with flyTotalTime 300: frames 1..100
	 * step every 3 frames (33 steps), 101..195 every 5 (19), 196..255 every 10 (6), and 256..300
	 * every 20 (3), for 61 steps, or 61 % 16 = 13 slots past the start.
	 */
	private void realFly() {
		fly.draw(batch);
		// flyTotalTime / 3 is integer division. flyTime only takes whole values, so the float %
		// tests are exact.
		if (flyTime <= flyTotalTime / 3 && flyTime > 0) {
			if (flyTime % 3 == 0) {
				fly.rotate(-22.5f);
				AssetLoader.lunpanSound.play();
				flyNum++;
				// The first step, at flyTime 3, locks wheel input through touchFlyCom and lets
				// presentFly show the result area once the spin is over.
				touchFlyCom = false;
				flyInit = false;
			}

		} else if (flyTime <= flyTotalTime * 0.65f && flyTime > flyTotalTime / 3) {
			if (flyTime % 5 == 0) {
				fly.rotate(-22.5f);
				flyNum++;
				AssetLoader.lunpanSound.play();
			}
		} else if (flyTime <= flyTotalTime * 0.85f && flyTime > flyTotalTime * 0.65f) {
			if (flyTime % 10 == 0) {
				fly.rotate(-22.5f);
				flyNum++;
				AssetLoader.lunpanSound.play();
			}
		} else if (flyTime <= flyTotalTime && flyTime > flyTotalTime * 0.85f) {
			if (flyTime % 20 == 0) {
				fly.rotate(-22.5f);
				flyNum++;
				AssetLoader.lunpanSound.play();
			}
		} else if (flyTime > flyTotalTime && flyTime > 100) {
			touchFlyStart = false;
			touchFlyCom = true;
			flySwitch = true;
		}

		flyTime++;
		// The increment comes before this test, so the sound plays on the frame that first reaches
		// flyTotalTime, one frame before the end branch runs.
		if (flyTime == flyTotalTime) {
			AssetLoader.priseSound.play();
		}
		// Drawn again after the wheel so the start button stays on top of it.
		flyon.draw(batch, 1);

	}

	/**
	 * ringtime climbs from 0 to 200 by 1 per frame and falls back to 0. The ring is drawn and
	 * turned 4 degrees per frame only while climbing, so it shows for 200 frames and hides for
	 * 200.
	 */
	private void presentRing() {
		if (ringtime == 0) {
			ringFlag = 1;
		}
		if (ringtime == 200) {
			ringFlag = -1;
		}
		ringtime += ringFlag * 1;
		if (ringFlag == 1) {
			ring.draw(batch, 1);
			ring.rotate(-4);
		}

	}

	/**
	 * Main menu input. While a finger is down each button is tested on its own, so overlapping
	 * areas can set more than one flag. On release, regions are reset and each set flag fires its
	 * action and is cleared.
	 */
	private void updateMenu() {

		if (Gdx.input.isTouched() && mainflag) {
			guiCam.unproject(touchPoint.set(Gdx.input.getX(), Gdx.input.getY(), 0));
			if (OverlapTester.pointInRectangle(startRec, touchPoint.x, touchPoint.y)) {
				start.setRegion(Assets.atlasbtns.findRegion("kaishi2"));
				touchStart = true;
			} else {
				touchStart = false;
				start.setRegion(Assets.atlasbtns.findRegion("kaishi1"));
			}
			if (OverlapTester.pointInRectangle(setRec, touchPoint.x, touchPoint.y)) {
				set.setRegion(Assets.atlasbtns.findRegion("shezhi2"));
				touchSet = true;
			} else {
				touchSet = false;
				set.setRegion(Assets.atlasbtns.findRegion("shezhi1"));
			}
			if (OverlapTester.pointInRectangle(scoreRec, touchPoint.x, touchPoint.y)) {
				score.setRegion(Assets.atlasbtns.findRegion("jifenbang2"));
				touchScore = true;
			} else {
				touchScore = false;
				score.setRegion(Assets.atlasbtns.findRegion("jifenbang1"));
			}
			if (OverlapTester.pointInRectangle(helpRec, touchPoint.x, touchPoint.y)) {
				help.setRegion(Assets.atlasbtns.findRegion("youxishuoming2"));
				touchHelp = true;
			} else {
				touchHelp = false;
				help.setRegion(Assets.atlasbtns.findRegion("youxishuoming1"));
			}
			if (OverlapTester.pointInRectangle(moreRec, touchPoint.x, touchPoint.y)) {
				more.setRegion(Assets.atlasbtns.findRegion("duocaixiaoxuehua2"));
				touchMore = true;
			} else {
				touchMore = false;
				more.setRegion(Assets.atlasbtns.findRegion("duocaixiaoxuehua1"));
			}
			if (OverlapTester.pointInRectangle(luckRec, touchPoint.x, touchPoint.y)) {
				luckybar.setRegion(Assets.atlasbtns.findRegion("mianfeihuodexuehua2"));
				touchFull = true;
			} else {
				touchFull = false;
				luckybar.setRegion(Assets.atlasbtns.findRegion("mianfeihuodexuehua1"));
			}
			if (OverlapTester.pointInRectangle(luckRec, touchPoint.x, touchPoint.y)) {
				luckybar.setRegion(Assets.atlasbtns.findRegion("luck2"));
				touchLuck = true;
			} else {
				touchLuck = false;
				luckybar.setRegion(Assets.atlasbtns.findRegion("luck1"));
			}
		} else {
			touchReset();
			if (touchStart) {
				AssetLoader.clickSound.play();
				offerWall.adviewUnSet();
				// Switching screens hands the same settings, popup and offer objects to the play
				// screen.
				game.setScreen(new PlayScreen(game, bgSettings, scoreSettings, popupManager, offerWall));
				touchStart = false;
			}
			if (touchSet) {
				AssetLoader.clickSound.play();
				bgSettings.BGSelect();
				touchSet = false;
			}
			if (touchScore) {
				AssetLoader.clickSound.play();
				scoreSettings.enterin();
				touchScore = false;
			}
			if (touchHelp) {
				AssetLoader.clickSound.play();
				// Opening help restarts at page 1 and holds touch input until presentHelp has slid
				// the panel in and set helpTouchbegin.
				helpInit = true;
				helpMoveStop = true;
				helpflag = true;
				mainflag = false;
				touchHelp = false;
				helpIndex = 1;
				helpMoveNum = 1;

			}
			if (touchLuck) {
				// The wheel opens only when the stored luckyle is above 10; otherwise
				// offerWall.luckyLevel is called and the menu keeps input. On opening, lucky is
				// re-read and flyInit hides the previous result.
				if (Integer.parseInt(salad.get("luckyle")) > 10) {
					AssetLoader.clickSound.play();
					flyflag = true;
					mainflag = false;
					flyInit = true;
					lucky = Integer.parseInt(salad.get("lucky"));
					offerWall.wiFoffer();
				} else {
					offerWall.luckyLevel();
					mainflag = true;
				}
				touchLuck = false;
			}
			if (touchMore) {
				AssetLoader.clickSound.play();
				offerWall.wiFoffer();
				// ljxf is refreshed from the store so the shop shows the saved value.
				ljxf = Integer.parseInt(salad.get("ljxf"));
				moreflag = true;
				mainflag = false;
				touchMore = false;
			}
		}
	}

	/**
	 * Restores the unpressed regions on every frame without a touch, so a finger dragged off a
	 * button before release leaves no pressed image behind.
	 */
	private void touchReset() {
		start.setRegion(Assets.atlasbtns.findRegion("kaishi1"));
		set.setRegion(Assets.atlasbtns.findRegion("shezhi1"));
		score.setRegion(Assets.atlasbtns.findRegion("jifenbang1"));
		help.setRegion(Assets.atlasbtns.findRegion("youxishuoming1"));
		more.setRegion(Assets.atlasbtns.findRegion("duocaixiaoxuehua1"));
		luckybar.setRegion(Assets.atlasbtns.findRegion("luck1"));
	}

	/**
	 * Help panel input. helptouchtime counts frames of the current touch: the first frame stores
	 * the start x in both touchF and touchS, and from the sixth frame on touchS follows the
	 * finger. A drag of more than 5 units sets the direction. Example: a touch at x 600 that
	 * reaches 520 gives -80, so helpMove = 1, the next page.
	 */
	private void updateHelp() {
		if (Gdx.input.isTouched() && helpflag && helpTouchbegin) {
			guiCam.unproject(touchPoint.set(Gdx.input.getX(), Gdx.input.getY(), 0));
			helptouchtime++;
			if (helptouchtime < 2) {
				touchF = touchPoint.x;
				touchS = touchPoint.x;
			} else if (helptouchtime > 5) {
				touchS = touchPoint.x;
			}
			helpTouchNumFlag = true;
			if (touchS - touchF < -5) {
				helpMove = 1;
			} else if (touchS - touchF > 5) {
				helpMove = 2;
			}
			// The close area is tested on every touched frame, including during a swipe.
			if (OverlapTester.pointInRectangle(closeRec, touchPoint.x, touchPoint.y)) {
				close.setRegion(Assets.atlasbtns.findRegion("back2"));
				helpclose = true;
			} else {
				helpclose = false;
				close.setRegion(Assets.atlasbtns.findRegion("back1"));
			}
		} else {
			helptouchtime = 0;
			if (helpTouchNumFlag) {
				// On release, one page per swipe: pages range 1..7, and helpMoveStop blocks a new
				// swipe until presentHelp finishes the current slide. helpPreX is where that slide
				// started. helpMove is cleared, so a later tap without a drag turns no page.
				if (helpMove == 1 && helpMoveNum != 7 && helpMoveStop) {
					helpPreX = helplong.getX();
					helpMoveNum++;
					helpMoveStop = false;
				} else if (helpMove == 2 && helpMoveNum != 1 && helpMoveStop) {
					helpPreX = helplong.getX();
					helpMoveNum--;
					helpMoveStop = false;
				}
				helpTouchNumFlag = false;
				helpMove = 0;
			}
			// Closing puts both sprites back at their starting places so the next opening slides
			// in from the right again.
			if (helpclose) {
				AssetLoader.moveSound.play();
				helpclose = false;
				helpflag = false;
				helpTouchbegin = false;
				mainflag = true;
				helpbg.setPosition(800, 0);
				helplong.setPosition(916, 110);
			}
		}
	}

	/**
	 * Shop input. While a finger is down, the nested checks make the first hit win in the order
	 * back, free, then the colours left to right. On release, each flag runs its action once. Each
	 * colour asks wiUoffer for its price (20, 30, 20, 50, 50, 20); on success it adds that price
	 * to ljxf and 50 to its colour's stored count.
	 */
	private void updateShop() {
		if (Gdx.input.isTouched() && moreflag) {
			guiCam.unproject(touchPoint.set(Gdx.input.getX(), Gdx.input.getY(), 0));
			if (OverlapTester.pointInRectangle(morebackRec, touchPoint.x, touchPoint.y)) {
				moreback.setRegion(Assets.atlasbtns.findRegion("shopback2"));
				touchMoreback = true;
			} else {
				touchMoreback = false;
				moreback.setRegion(Assets.atlasbtns.findRegion("shopback1"));
				if (OverlapTester.pointInRectangle(morefreeRec, touchPoint.x, touchPoint.y)) {
					morefree.setRegion(Assets.atlasbtns.findRegion("shopfree2"));
					touchMorefree = true;
				} else {
					touchMorefree = false;
					morefree.setRegion(Assets.atlasbtns.findRegion("shopfree1"));
					if (OverlapTester.pointInRectangle(blackRec, touchPoint.x, touchPoint.y)) {
						black.setRegion(Assets.atlasbtns.findRegion("balck2"));
						touchMoreblack = true;
					} else {
						touchMoreblack = false;
						black.setRegion(Assets.atlasbtns.findRegion("balck1"));
						if (OverlapTester.pointInRectangle(orangeRec, touchPoint.x, touchPoint.y)) {
							orange.setRegion(Assets.atlasbtns.findRegion("orenge2"));
							touchMoreorange = true;
						} else {
							touchMoreorange = false;
							orange.setRegion(Assets.atlasbtns.findRegion("orenge1"));
							if (OverlapTester.pointInRectangle(greenRec, touchPoint.x, touchPoint.y)) {
								green.setRegion(Assets.atlasbtns.findRegion("green2"));
								touchMoregreen = true;
							} else {
								touchMoregreen = false;
								green.setRegion(Assets.atlasbtns.findRegion("green1"));
								if (OverlapTester.pointInRectangle(purpleRec, touchPoint.x, touchPoint.y)) {
									purple.setRegion(Assets.atlasbtns.findRegion("purple2"));
									touchMorepurple = true;
								} else {
									touchMorepurple = false;
									purple.setRegion(Assets.atlasbtns.findRegion("purple1"));
									if (OverlapTester.pointInRectangle(yellowRec, touchPoint.x, touchPoint.y)) {
										yellow.setRegion(Assets.atlasbtns.findRegion("yellow2"));
										touchMoreyellow = true;
									} else {
										touchMoreyellow = false;
										yellow.setRegion(Assets.atlasbtns.findRegion("yellow1"));
										if (OverlapTester.pointInRectangle(blueRec, touchPoint.x, touchPoint.y)) {
											blue.setRegion(Assets.atlasbtns.findRegion("blue2"));
											touchMoreblue = true;
										} else {
											touchMoreblue = false;
											blue.setRegion(Assets.atlasbtns.findRegion("blue1"));
										}
									}

								}
							}
						}
					}
				}
			}
		} else {

			black.setRegion(Assets.atlasbtns.findRegion("balck1"));
			orange.setRegion(Assets.atlasbtns.findRegion("orenge1"));
			green.setRegion(Assets.atlasbtns.findRegion("green1"));
			purple.setRegion(Assets.atlasbtns.findRegion("purple1"));
			yellow.setRegion(Assets.atlasbtns.findRegion("yellow1"));
			blue.setRegion(Assets.atlasbtns.findRegion("blue1"));
			moreback.setRegion(Assets.atlasbtns.findRegion("shopback1"));
			morefree.setRegion(Assets.atlasbtns.findRegion("shopfree1"));
			if (touchMoreback) {
				AssetLoader.moveSound.play();
				moreflag = false;
				mainflag = true;
				morebg.setPosition(800, 0);
				touchMoreback = false;
			}
			if (touchMorefree) {
				AssetLoader.clickSound.play();
				touchMorefree = false;
				// Unlike the colour buttons, this call does not depend on wiCon.
				offerWall.wiOffer();
			}
			if (touchMoreblack) {
				AssetLoader.clickSound.play();
				touchMoreblack = false;
				if (offerWall.wiCon() && offerWall.wiUoffer(20)) {
					ljxf = Integer.parseInt(salad.get("ljxf"));
					ljxf += 20;
					salad.put("ljxf", ljxf + "");
					salad.put("bk", Integer.parseInt(salad.get("bk")) + 50 + "");
				}
			}
			if (touchMoreorange) {
				AssetLoader.clickSound.play();
				touchMoreorange = false;
				if (offerWall.wiCon() && offerWall.wiUoffer(30)) {
					ljxf = Integer.parseInt(salad.get("ljxf"));
					ljxf += 30;
					salad.put("ljxf", ljxf + "");
					salad.put("or", Integer.parseInt(salad.get("or")) + 50 + "");
				}
			}
			if (touchMoregreen) {
				AssetLoader.clickSound.play();
				touchMoregreen = false;
				if (offerWall.wiCon() && offerWall.wiUoffer(20)) {
					ljxf = Integer.parseInt(salad.get("ljxf"));
					ljxf += 20;
					salad.put("ljxf", ljxf + "");
					salad.put("gr", Integer.parseInt(salad.get("gr")) + 50 + "");
				}
			}
			if (touchMorepurple) {
				AssetLoader.clickSound.play();
				touchMorepurple = false;
				if (offerWall.wiCon() && offerWall.wiUoffer(50)) {
					ljxf = Integer.parseInt(salad.get("ljxf"));
					ljxf += 50;
					salad.put("ljxf", ljxf + "");
					salad.put("pp", Integer.parseInt(salad.get("pp")) + 50 + "");
				}
			}
			if (touchMoreyellow) {
				AssetLoader.clickSound.play();
				touchMoreyellow = false;
				if (offerWall.wiCon() && offerWall.wiUoffer(50)) {
					ljxf = Integer.parseInt(salad.get("ljxf"));
					ljxf += 50;
					salad.put("ljxf", ljxf + "");
					salad.put("ye", Integer.parseInt(salad.get("ye")) + 50 + "");
				}
			}
			if (touchMoreblue) {
				AssetLoader.clickSound.play();
				touchMoreblue = false;
				if (offerWall.wiCon() && offerWall.wiUoffer(20)) {
					ljxf = Integer.parseInt(salad.get("ljxf"));
					ljxf += 20;
					salad.put("ljxf", ljxf + "");
					salad.put("bl", Integer.parseInt(salad.get("bl")) + 50 + "");
				}
			}
		}
	}

	/**
	 * Slides the help frame and strip in together, keeping their 116-unit offset. On arrival it
	 * snaps both once and allows touch. After that it animates page turns: the strip moves 30
	 * units per frame toward the page in helpMoveNum until it has covered 575 units from helpPreX,
	 * then snaps to that page's fixed x and sets helpMoveStop again.
	 */
	private void presentHelp() {
		if (helpbg.getX() > 0) {
			helpbg.translate(-30, helpbg.getY());
			helplong.translate(-30, 0);
		} else {
			if (helpInit) {
				helpbg.setPosition(0, 0);
				helplong.setPosition(116, 110);
				helpInit = false;
				helpTouchbegin = true;
			}

		}
		if (helpInit == false) {

			if (helpIndex == helpMoveNum - 1) {
				// Example, page 1 to 2: helpPreX is 116, and after 20 moves of 30 the strip is at
				// -484, having covered 600, which ends the loop. The next frame snaps it to -459.
				if (helpPreX - helplong.getX() < 575) {
					helplong.translate(-30, 0);
				} else {
					helpIndex = helpMoveNum;
					switch (helpIndex) {
					case 1:
						helplong.setPosition(116, 110);
						break;
					case 2:
						helplong.setPosition(-459, 110);
						break;
					case 3:
						helplong.setPosition(-1034, 110);
						break;
					case 4:
						helplong.setPosition(-1609, 110);
						break;
					case 5:
						helplong.setPosition(-2186, 110);
						break;
					case 6:
						helplong.setPosition(-2762, 110);
						break;
					case 7:
						helplong.setPosition(-3338, 110);
						break;

					}
					helpMoveStop = true;
				}
			}
			// Mirror case for a turn back to the previous page: the strip moves right until it has
			// covered 575 units.
			if (helpIndex == helpMoveNum + 1) {
				if (helplong.getX() - helpPreX < 575) {
					helplong.translate(30, 0);
				} else {
					helpIndex = helpMoveNum;
					switch (helpIndex) {
					case 1:
						helplong.setPosition(116, 110);
						break;
					case 2:
						helplong.setPosition(-459, 110);
						break;
					case 3:
						helplong.setPosition(-1034, 110);
						break;
					case 4:
						helplong.setPosition(-1609, 110);
						break;
					case 5:
						helplong.setPosition(-2186, 110);
						break;
					case 6:
						helplong.setPosition(-2762, 110);
						break;
					case 7:
						helplong.setPosition(-3338, 110);
						break;

					}
					helpMoveStop = true;
				}
			}
		}
		// The strip is drawn before helpbg, so the frame is drawn on top of it.
		helplong.draw(batch);

		helpbg.draw(batch);
		close.x = helpbg.getX() + 300;
		close.draw(batch, 1);

	}

	/**
	 * Slides the shop in the same way as the wheel panel, with the buttons placed relative to
	 * morebg so they move with it.
	 */
	private void presentMore() {
		if (morebg.getX() > 0) {
			morebg.translate(-30, morebg.getY());
		} else {
			morebg.setPosition(0, 0);
		}
		morebg.draw(batch);
		moreback.x = morebg.getX() + 98;
		moreback.draw(batch, 1);
		morefree.x = morebg.getX() + 683;
		morefree.draw(batch, 1);

		// The x offset shrinks as digits are added so the number stays aligned. The branches cover
		// values below 1000.
		if (ljxf < 10) {
			numfont.draw(batch, ljxf + "", morebg.getX() + 180, 362);
		} else if (ljxf < 100) {
			numfont.draw(batch, ljxf + "", morebg.getX() + 172, 362);
		} else if (ljxf < 1000) {
			numfont.draw(batch, ljxf + "", morebg.getX() + 168, 362);
		}
		black.x = morebg.getX() + 190;
		black.draw(batch, 1);
		orange.x = morebg.getX() + 277;
		orange.draw(batch, 1);
		green.x = morebg.getX() + 360;
		green.draw(batch, 1);
		purple.x = morebg.getX() + 451;
		purple.draw(batch, 1);
		yellow.x = morebg.getX() + 540;
		yellow.draw(batch, 1);
		blue.x = morebg.getX() + 624;
		blue.draw(batch, 1);
	}

	/**
	 * Draws the menu buttons and the spin count. The inform region is set after inform is drawn,
	 * so a change between one and two digits shows one frame later.
	 */
	private void presentMenu() {
		luckybar.draw(batch, 1);
		start.draw(batch, 1);
		set.draw(batch, 1);
		score.draw(batch, 1);
		help.draw(batch, 1);
		more.draw(batch, 1);
		inform.draw(batch, 1);
		if (lucky < 10) {
			inform.setRegion(Assets.atlasbtns.findRegion("inform"));
			numfont.draw(batch, lucky + "", inform.x + 5, inform.y + 18);
		} else {
			inform.setRegion(Assets.atlasbtns.findRegion("inform2"));
			// Two-digit counts use the inform2 region and a 4-unit smaller x offset.
			numfont.draw(batch, lucky + "", inform.x + 1, inform.y + 18);
		}

	}
}
