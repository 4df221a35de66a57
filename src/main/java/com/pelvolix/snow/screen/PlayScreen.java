/*
 * Runs one play session. The constructor loads settings, starts the music, and builds the world,
 * HUD images and touch rectangles. Each frame, render draws through present and then advances
 * through update. The state field picks the per-frame branch: running steps the world and checks
 * level milestones, while pause and game over only read taps on their overlay buttons. Ad and
 * popup requests go out through the listener objects passed in. Leaving to the menu builds a new
 * MS screen with those same listeners, and scores and counters go through a Base64-encoding
 * PreferencesConfig.
 */
package com.pelvolix.snow.screen;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.pelvolix.snow.AssetLoader;
import com.pelvolix.snow.common.GameScreen;
import com.pelvolix.snow.common.OverlapTester;
import com.pelvolix.snow.common.PreferencesConfig;
import com.pelvolix.snow.common.Settings;
import com.pelvolix.snow.ui.Assets;

public class PlayScreen extends GameScreen {
	/**
	 * present and update have no branch for STATE_LEVELUP, so that state would draw only the
	 * background and HUD and ignore input.
	 */
	public static final int STATE_RUN = 1;
	public static final int STATE_PAUSE = 2;
	public static final int STATE_LEVELUP = 3;
	public static final int STATE_GAMEOVER = 4;

	float length;
	/**
	 * Read once in the constructor, so checkGameOver and updaterunning use that snapshot, while
	 * check20 and check40 decode the stored value again on every call.
	 */
	private int ljxf=0;//累计消费，用来控制广告
	PreferencesConfig salad = new PreferencesConfig();
	public boolean wantsound=true;//是否载入游戏音乐
	BGSet bgSetListener;
	/**
	 * Set by updaterunning while a held touch lies in runfreeRec or runluckyRec.
	 */
	public boolean touchFreebar=false;//按钮按下状态，控制UI
	public boolean touchLuckybar=false;
	ScSet scSetListener;
	PopWi popWindow;
	PlatformAdListener adController;

	private SpriteBatch batcher;
	private OrthographicCamera cam;
	public int state;
	BitmapFont font;

	private Image sound;
	private Image pause;
	private Image info;
	private Image infodown;
	private Image luckybar;
	private Image freebar;
	private Image goon;
	private Image menu;
	private Image retry;
	private Image menuover;
	private Image submit;

	TextureRegion flower;
	TextureRegion loader;

	SnowWorld world;
	SnowRenderer renderer;

	public int flowerNum;

	/**
	 * Hit areas are in camera units and are offset from the images they cover; for example, the
	 * pause image sits at 765,447 but pauseRec spans 760 to 800 by 440 to 480.
	 */
	Rectangle pauseRec;
	Rectangle soundRec;
	Rectangle retryRec;
	Rectangle mainoverRec;
	Rectangle submitRec;
	Rectangle resumRec;
	Rectangle mainRec;
	Rectangle runfreeRec;
	Rectangle runluckyRec;
	Vector3 touchPoint;

	/**
	 * 初始化游戏内数据、各游戏对象。
	 */
	public PlayScreen(Game game,BGSet bgSetListener,ScSet scSetListener,PopWi popWindow,PlatformAdListener adController) {
		super(game);

		this.bgSetListener=bgSetListener;
		this.scSetListener=scSetListener;
		this.popWindow=popWindow;
		this.adController=adController;
		// Settings must be loaded before the sound flag below is read.
		Settings.load();
		// ljxf is stored Base64-encoded, so it goes through salad.get, and the decoded text must
		// be a number or parseInt throws.
		ljxf=Integer.parseInt(salad.get("ljxf"));
		//如果声音没打开
		if(!Settings.soundEnabled) {
					Settings.soundEnabled = Settings.soundEnabled ?false:true;	
			}if(Settings.soundEnabled) {  
				AssetLoader.music.play();
			}
		// gamebg is read with getInteger directly, so it must have been stored as an integer, not
		// through put.
		int bg = salad.getPreferences().getInteger("gamebg");
		//选取背景图片
		AssetLoader.loadgamebg(bg);
		//创建SpriteBatch
		batcher = new SpriteBatch();
		// An 800x480 camera centred at 400,240 makes world units match the drawing coordinates
		// below, with the origin at the bottom left.
		cam = new OrthographicCamera(800, 480);
		cam.position.set(400, 240, 0);
		

		state = STATE_RUN;

		font = new BitmapFont();
		font.setColor(Color.WHITE);

		sound = new Image(Assets.atlasbtns.findRegion("sound1"));
		sound.x = 704;
		sound.y = 448;

		pause = new Image(Assets.atlasbtns.findRegion("pause1"));
		pause.x = 765;
		pause.y = 447;
		
		info = new Image(Assets.atlasbtns.findRegion("infoup"));
		info.x = 0;
		info.y = 450;
		
		infodown = new Image(Assets.atlasbtns.findRegion("infodown"));
		infodown.x = 0;
		infodown.y = 0;
		
		luckybar = new Image(Assets.atlasbtns.findRegion("luckybar"));
		luckybar.x = 514;
		luckybar.y = 0;
		
		freebar = new Image(Assets.atlasbtns.findRegion("shopfree1"));
		freebar.x = 710;
		freebar.y = 0;

		goon = new Image(Assets.atlasbtns.findRegion("btnContinue1"));
		goon.x = 310;
		goon.y = 260;
		
		menu = new Image(Assets.atlasbtns.findRegion("btnMenu1"));
		menu.x = 310;
		menu.y = 170;
		
		retry = new Image(Assets.atlasbtns.findRegion("btnReplay2"));
		retry.x = 310;
		retry.y = 275;
		
		menuover = new Image(Assets.atlasbtns.findRegion("btnMenu1"));
		menuover.x = 310;
		menuover.y = 210;

		submit = new Image(Assets.atlasbtns.findRegion("submit1"));
		submit.x = 310;
		submit.y = 145;

		flower = new TextureRegion(Assets.atlasbtns.findRegion("menuFocus"));
		
		loader = new TextureRegion(Assets.atlasbtns.findRegion("jindu"));
		
		//游戏世界及其渲染器
		world = new SnowWorld();
		renderer = new SnowRenderer(batcher, world, this);
		//生成关卡
		world.generateLevel();
		
		// Taken after generateLevel, so it counts the snowflakes of the first level.
		flowerNum=world.snows.size();

		pauseRec = new Rectangle(760, 440, 40, 40);//暂停
		soundRec = new Rectangle(700, 440, 40, 40);
		retryRec = new Rectangle(340, 285, 120, 40);//重玩
		mainoverRec = new Rectangle(340, 215, 120, 40);//返回主菜单
		submitRec = new Rectangle(340, 150, 120, 40);//提交
		resumRec = new Rectangle(310, 250, 180, 50);//继续游戏
		mainRec = new Rectangle(310, 160, 180, 50);
		runfreeRec = new Rectangle(710, 0, 70, 90);
		runluckyRec = new Rectangle(520, 0, 110, 55);
		touchPoint = new Vector3();
	}

	/**
	 * 游戏渲染周期的主循环方法。
	 */
	@Override
	public void render(float delta) {
		// Drawing comes before update, so each frame shows the state as it was before this frame's
		// input and world step.
		present();
		update();
	}

	/**
	 * 负责渲染游戏的显示画面，Eg：底层背景、游戏对象、UI、暂停、游戏结束等画面。
	 */
	private void present() {
		Gdx.graphics.getGL10().glClear(GL10.GL_COLOR_BUFFER_BIT);//清屏
		cam.update();
		batcher.setProjectionMatrix(cam.combined);
		// The full-screen background is drawn with blending off, and blending is switched back on
		// for the HUD layer drawn over it.
		batcher.disableBlending();//关闭混色
		batcher.begin();
		batcher.draw(AssetLoader.bgRegion, 0, 0, 800, 480);
		batcher.end();
		batcher.enableBlending();//开启混合
		batcher.begin();
		
		loader();

		info.draw(batcher, 1);
		infodown.draw(batcher, 1);
		luckybar.draw(batcher, 1);
		freebar.draw(batcher, 1);
		sound.draw(batcher, 1);
		pause.draw(batcher, 1);
		fontpresent();

		// The batch is ended here because presentPause and presentGameOver open their own
		// begin/end pair after the renderer has drawn.
		batcher.end();

		// Every handled state draws the world, and pause and game over add their overlay on top of
		// it.
		switch (state) {
			case STATE_RUN:
				renderer.render(cam);
				break;
			case STATE_PAUSE:
				renderer.render(cam);
				presentPause();
				break;
			case STATE_GAMEOVER:
				renderer.render(cam);
				presentGameOver();
				break;
			default:
				break;
		}

	}

	private void presentGameOver() {
		batcher.begin();
		batcher.draw(AssetLoader.gameoverbgRegion, 0, 0);
		retry.draw(batcher, 1);
		menuover.draw(batcher, 1);
		submit.draw(batcher, 1);
		batcher.draw(flower, 140, 176);
		batcher.end();

	}

	private void loader() {

		// Clamps leftflower to 0 in the world itself, so fontpresent never shows a negative count.
		if (world.leftflower < 0) world.leftflower = 0;
		length = world.length;
		// The progress bar is at most 118 units wide; for example, world.length 150 draws 118 and
		// 40 draws 40.
		if (length > 118) length = 118;

		batcher.draw(loader, 286, 460, length, 14);

	}

	private void fontpresent() {
		
		font.draw(batcher, world.score + "", 500, 470);
		// levelNum is zero-based, so level 0 is shown as 1.
		font.draw(batcher, (world.levelNum+1) + "", 650, 470);
		font.draw(batcher, world.leftflower + "", 250, 470);
		font.draw(batcher, world.life+"", 114, 470);
		// These counts are read and Base64-decoded from preferences on every frame.
		font.draw(batcher, salad.get("ye"), 55, 20);
		font.draw(batcher, salad.get("bl"), 135, 20);
		font.draw(batcher, salad.get("gr"), 224, 20);
		font.draw(batcher, salad.get("or"), 300, 20);
		font.draw(batcher, salad.get("bk"), 381, 20);
		font.draw(batcher, salad.get("pp"), 466, 20);
		font.draw(batcher,salad.get("lucky"), 644, 20);
	}

	private void presentPause() {
		batcher.begin();
		batcher.draw(AssetLoader.pausebgRegion, 0, 0);
		goon.draw(batcher, 1);
		// menu.y is reset on each pause frame before it is drawn.
		menu.y=170;
		menu.draw(batcher, 1);
		batcher.draw(flower, 140, 176);
		batcher.end();

	}
	

	/**
	 * 所有游戏逻辑都要放在update()中。 Eg：移动坐标，角色状态以及所有游戏对象的更新等，负责碰撞检测。
	 */
	private void update() {

		// In the running branch the order matters. checkGameOver may switch to game over, and
		// check1 and check5 then see that state in the same frame. Later frames go to
		// updateGameOver, so those two fire only once.
		switch (state) {
			case STATE_RUN:
				world.update();
				updaterunning();
				checkGameOver();
				check();
				break;
			case STATE_PAUSE:
				updatePause();
				break;
			case STATE_GAMEOVER:
				updateGameOver();
				break;
			default:
				break;
		}
	}

	private void updateGameOver() {
		if (Gdx.input.justTouched()) {
			// unproject turns the y-down screen touch into camera units so it can be compared with
			// the rectangles.
			cam.unproject(touchPoint.set(Gdx.input.getX(), Gdx.input.getY(), 0));

			// Keeps the best score, saved before world.retry(), which resets the score.
			if (OverlapTester.pointInRectangle(retryRec, touchPoint.x, touchPoint.y)) {
				salad.putInt("highscores", Math.max(salad.getInt("highscores"), world.score));
				adController.adviewUnSet();
				state = STATE_RUN;
				world.retry();	
				return;
			}
				if (OverlapTester.pointInRectangle(mainoverRec, touchPoint.x, touchPoint.y)) {
					// Leaving to the menu also saves Settings and pauses the music before a new MS
					// screen replaces this one.
					salad.putInt("highscores", Math.max(salad.getInt("highscores"), world.score));
					Settings.save();
					AssetLoader.music.pause();
					game.setScreen(new MS(game, bgSetListener,scSetListener, popWindow,adController));
					return;
				}
				// Submit records the best score and asks for the popup, but the screen stays in
				// game over.
				if (OverlapTester.pointInRectangle(submitRec, touchPoint.x, touchPoint.y)) {
					salad.putInt("highscores", Math.max(salad.getInt("highscores"), world.score));
					popWindow.popWi();
				}

		}

	}

	private void checkGameOver() {
		if (world.gameoverflag){
			state = STATE_GAMEOVER;
			//累计消费小于50才可以弹出广告
			if(ljxf<50){
				adController.adviewSet();
			}
		}

	}

	private void check() {
		//结束操作
        check1();
        check5();
        
        check20();
        check40();

        checkshowinlucky();
        checkshownoad();
	}

	private void checkshownoad() {
		// Clearing shownoad after the call makes noAd fire once for as long as the flag stays
		// false.
		if(world.levelNum==20&&world.shownoad){
			adController.noAd();
			world.shownoad=false;
		}
	}

	private void checkshowinlucky() {
		// The same one-shot pattern applies at level 10 with showinlucky.
		if(world.levelNum==10&&world.showinlucky){
			adController.inLucky();
			world.showinlucky=false;
		}
	}

	private void check1() {
		if (state == STATE_GAMEOVER) {
			if (world.levelNum == 0) {
				adController.wiNoOne();
			}
		}
	}

	private void check5() {
		if (state == STATE_GAMEOVER) {
			// Covers levelNum 1 through 4; level 0 is handled by check1.
			if (world.levelNum <=4 && world.levelNum>0) {
				adController.wiNoFive();
			}
		}
	}

	private void check20() {
		
		// Decodes the stored ljxf on every call instead of using the cached field.
		if (world.levelNum == 20&&Integer.parseInt(salad.get("ljxf"))<50) {
			state = STATE_PAUSE;	
			adController.wiNo20();
		}
	}
	private void check40() {
		if (world.levelNum == 40&&Integer.parseInt(salad.get("ljxf"))<120) {
			state = STATE_PAUSE;
			adController.wiNo40();
		}
	}
	private void updatePause() {
		//监测用户输入
		if (Gdx.input.justTouched()) {
			cam.unproject(touchPoint.set(Gdx.input.getX(), Gdx.input.getY(), 0));

			// Resume restarts music only when sound is on, hides the ad and returns to running.
			if (OverlapTester.pointInRectangle(resumRec, touchPoint.x, touchPoint.y)) {
				if (Settings.soundEnabled)	AssetLoader.music.play();
				adController.adviewUnSet();
				state = STATE_RUN;
				return;
			}

			// Main menu keeps the best score, asks for the popup and then swaps in a new MS
			// screen; the return stops further handling in this frame.
			if (OverlapTester.pointInRectangle(mainRec, touchPoint.x, touchPoint.y)) {
				salad.putInt("highscores", Math.max(salad.getInt("highscores"), world.score));

				popWindow.popWi();
				game.setScreen(new MS(game, bgSetListener,scSetListener, popWindow,adController));
				return;
			}

		}

	}

	public void updaterunning() {

		// justTouched handles the pause and sound buttons once per tap, while the isTouched block
		// below runs on every frame a finger is down to show pressed images.
		if (Gdx.input.justTouched()) {
			cam.unproject(touchPoint.set(Gdx.input.getX(), Gdx.input.getY(), 0));

			if (OverlapTester.pointInRectangle(pauseRec, touchPoint.x, touchPoint.y)) {
				state = STATE_PAUSE;
				// The ad shows only when the cached ljxf is under 50.
				if (ljxf<50){
					adController.adviewSet();
				}
				AssetLoader.music.pause();	
				return;
			}
			
			if (OverlapTester.pointInRectangle(soundRec, touchPoint.x, touchPoint.y)) {
				
				// The flag is flipped and saved at once, so the file, the icon and the music stay
				// in step.
				Settings.soundEnabled = Settings.soundEnabled ?false:true;
				Settings.save();
				if(!Settings.soundEnabled){
					AssetLoader.music.pause();	
					sound.setRegion(Assets.atlasbtns.findRegion("sound2"));					
				}else{
					AssetLoader.music.play();
					sound.setRegion(Assets.atlasbtns.findRegion("sound1"));
				}
				
				return;
			}		
		}	
			// The free bar is tested first; when it is hit, the lucky bar image and flag are left
			// as they were.
			if (Gdx.input.isTouched()){
				cam.unproject(touchPoint.set(Gdx.input.getX(), Gdx.input.getY(), 0));
				if (OverlapTester.pointInRectangle(runfreeRec, touchPoint.x, touchPoint.y)) {
					freebar.setRegion(Assets.atlasbtns.findRegion("shopfree2"));
					touchFreebar=true;
				}else{
					touchFreebar=false;
					freebar.setRegion(Assets.atlasbtns.findRegion("shopfree1"));
					if (OverlapTester.pointInRectangle(runluckyRec, touchPoint.x, touchPoint.y)) {
						luckybar.setRegion(Assets.atlasbtns.findRegion("luckybar2"));
						touchLuckybar=true;
					}else{
						touchLuckybar=false;
						luckybar.setRegion(Assets.atlasbtns.findRegion("luckybar"));
					}
				}
			}else{
				// With no touch both images return to normal, but touchFreebar and touchLuckybar
				// keep their last values.
				freebar.setRegion(Assets.atlasbtns.findRegion("shopfree1"));
				luckybar.setRegion(Assets.atlasbtns.findRegion("luckybar"));
			}

	}
	




	@Override
	public void resize(int width, int height) {
		
	}

	@Override
	public void pause() {
		
	}

}
