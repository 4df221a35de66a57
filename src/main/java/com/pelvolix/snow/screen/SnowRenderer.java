/*
 * Draws the world's snowflakes and then the level-complete banner inside one SpriteBatch pass per
 * call. Drawing also advances the animation state stored on each Snowflake and on SnowWorld:
 * scale, width, realtime, score popup position and alpha, star shrink, and the levelComplete flag.
 * Each call therefore moves the animations forward one frame, so render should run exactly once
 * per frame. A hit flake grows and shrinks by a per-type rule, turns into a shrinking star, and is
 * finally marked STATE_REMOVE.
 */
package com.pelvolix.snow.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.pelvolix.snow.ui.Assets;

public class SnowRenderer {
    SpriteBatch batch;
    PlayScreen gameScreen;
    SnowWorld world;
    Sprite snowSprite,starSprite,scoreSprite;
    /**
     * Screen width divided by 800, used as the banner's final scale; an 800-pixel-wide screen
     * gives 1, a 480-pixel one gives 0.6.
     */
    float rate;
    TextureRegion flowerregion;
    Sprite levelCompleteSprite;
    /**
     * Banner fade and grow progress kept across frames; both are reset to 1 and 0 when a fade
     * finishes.
     */
    float levelCompleteAlpha = 1;
    float levelCompleteRate = 0;
    /**
     * Leaves batch, world and every sprite null, so render needs an instance built with the
     * three-argument constructor.
     */
    public SnowRenderer() {

    }
    public SnowRenderer(SpriteBatch batch, SnowWorld world, PlayScreen gameScreen) {
        this.world = world;
        this.batch = batch;
        this.gameScreen = gameScreen ;
        snowSprite = new Sprite(Assets.flower.findRegion("white"));
        // starSprite and scoreSprite are single shared sprites that each flake repositions just
        // before drawing; snowSprite is replaced per flake in renderSnow.
        starSprite = new Sprite(Assets.atlasbtns.findRegion("btnClose1"));
        scoreSprite = new Sprite(Assets.atlasbtns.findRegion("score50"));
        rate = Gdx.graphics.getWidth()/800f;
    }

    public void render(OrthographicCamera cam) {
        renderObjects(cam);
    }

    public void renderObjects(OrthographicCamera cam) {
        // Updating the camera first makes cam.combined reflect its latest position before it
        // becomes the batch projection.
        cam.update();
        batch.setProjectionMatrix(cam.combined);
        batch.enableBlending();
        batch.begin();
        // Snow is drawn first so the banner appears on top of it.
        renderSnow();
        renderLevelComplte();
        batch.end();
    }

    /**
     * levelCompleteType values 3, 2, 1 and 0 pick the banner image; any other value keeps the
     * sprite from the previous call. A new Sprite is built on every frame, even when no banner is
     * showing.
     */
    private void renderLevelComplte() {
        if( world.levelCompleteType==3 ){
            levelCompleteSprite = new Sprite(Assets.atlasbtns.findRegion("levelComplete"));
        }
        else if( world.levelCompleteType==2 ){
            levelCompleteSprite = new Sprite(Assets.atlasbtns.findRegion("good"));
        }
        else if( world.levelCompleteType==1 ){
            levelCompleteSprite = new Sprite(Assets.atlasbtns.findRegion("excellent"));
        }
        else if( world.levelCompleteType==0 ){
            levelCompleteSprite = new Sprite(Assets.atlasbtns.findRegion("perfact"));
        }
        levelCompleteSprite.setPosition(160,220);
        // The banner scales up by 0.04 per frame until it reaches rate (25 frames when rate is 1).
        // It then fades by 0.01 per frame from alpha 1 until alpha is at most 0.02, which takes
        // about 98 frames.
        if (world.levelComplete ) {
            levelCompleteSprite.setScale(levelCompleteRate);
            if(levelCompleteRate<rate)
                levelCompleteRate = levelCompleteRate + 0.04f;
            else{
                if(levelCompleteAlpha>0.02)
                    levelCompleteAlpha = levelCompleteAlpha - 0.01f;
            }
            // The draw comes before the reset check, so the last faint frame is still shown.
            levelCompleteSprite.draw(batch,levelCompleteAlpha);
            // Clearing the world flag and resetting both counters lets the next level's banner
            // start from zero scale and full alpha.
            if(levelCompleteAlpha<=0.02){
                world.setLevelComplete(false);
                levelCompleteAlpha = 1;
                levelCompleteRate = 0;
            }
        }
    }

    private void renderSnow() {
        // The size is read once, so world.snows must not change size while this loop runs.
        int len = world.snows.size();
        for (int i = 0; i < len; i++) {
            Snowflake snow = world.snows.get(i);
            // A fresh sprite per flake per frame means no rotation is carried over; snowwidth is
            // half the region width, computed with integer division (a 33-pixel region gives 16),
            // and is used to centre the sprite.
            snowSprite = new Sprite(Assets.flower.findRegion(snow.Fcolor));
            float snowwidth = Assets.flower.findRegion(snow.Fcolor).getRegionWidth()/2;
            // A flake that has not been hit keeps its fixed beginRate scale.
            if (snow.state == Snowflake.STATE_NORMAL) {
                snowSprite.setScale(snow.beginRate);
            } else if (snow.state == Snowflake.STATE_HIT) {
                // Most types follow three phases: scaleXY grows each frame up to a peak, realtime
                // then counts hold frames, and after a set hold count scaleYX is decremented and
                // used as the scale. Once the scale is at or below 0.03, starflag switches the
                // flake to the star animation.
                switch (snow.type) {
                    case Snowflake.TYPE_WHITE:
                        // White grows by 0.005 per frame past 0.4 and holds for 60 frames before
                        // shrinking by 0.01 per frame; width follows the growth.
                        if (snow.scaleXY <= 0.4f) {
                            snow.scaleXY += 0.005f;
                            snow.scale = snow.scaleXY;
                            snow.width += 0.45f;
                        }
                        else{
                            ++snow.realtime;
                        }
                        if (snow.realtime >= 60) {
                            snow.scaleYX -= 0.01f;
                            snow.scale = snow.scaleYX;
                            snow.width -= 0.8f;
                        }

                        if (snow.scale > 0.03f) {
                            snowSprite.setScale(snow.scale);
                        }
                        else{
                            snowSprite.setScale(0.03f);
                            snow.starflag = true;
                        }
                        // The score popup sits 25 units left of the flake centre and rises by
                        // scoreY.
                        this.scoreSprite.setPosition(snow.px-25, snow.scoreY+snow.py);
                        this.scoreSprite.setRegion(Assets.atlasbtns.findRegion("score50"));

                        break;
                    case Snowflake.TYPE_YELLOW:
                        // Yellow grows ten times faster (0.05 per frame past 1.2), holds only 5
                        // frames, then shrinks by 0.1 per frame.
                        if (snow.scaleXY <= 1.2f) {
                            snow.scaleXY += 0.05f;
                            snow.scale = snow.scaleXY;
                            snow.width += 4.20f;
                        }
                        else{
                            ++snow.realtime;
                        }
                        if (snow.realtime >= 5) {
                            snow.scaleYX -= 0.1f;
                            snow.scale = snow.scaleYX;
                            snow.width -= 0.4f;
                        }

                        if (snow.scale > 0.03f) {
                            snowSprite.setScale(snow.scale);
                        }
                        else{
                            snowSprite.setScale(0.03f);
                            snow.starflag = true;
                        }

                        this.scoreSprite.setPosition(snow.px-25, snow.scoreY+snow.py);
                        this.scoreSprite.setRegion(Assets.atlasbtns.findRegion("score50"));
                        break;
                    case Snowflake.TYPE_GREEN:
                        // scaleYX acts as a direction of ±1 here, so the scale pulses between 0.08
                        // and 0.28 at 0.018 per frame while realtime counts every frame.
                        snow.scaleXY += snow.scaleYX*0.018f;
                        snow.scale = snow.scaleXY;
                        snow.width += snow.scaleYX*1.20f;
                        ++snow.realtime;
                        if(snow.scaleXY>=0.28f) snow.scaleYX = -1f;
                        else if(snow.scaleXY<=0.08f) snow.scaleYX = 1f;
                        // The flake stays visible for the first 140 frames or while the scale is
                        // above 0.1; after that it becomes a star on a downswing once it drops to
                        // 0.1 or below.
                        if (snow.scale > 0.1f||snow.realtime<=140) {
                            snowSprite.setScale(snow.scale);
                        }
                        else{
                            snowSprite.setScale(0.03f);
                            snow.starflag = true;
                        }
                        this.scoreSprite.setPosition(snow.px-25, snow.scoreY+snow.py);
                        this.scoreSprite.setRegion(Assets.atlasbtns.findRegion("score200"));
                        break;
                    case Snowflake.TYPE_BLUE:
                        // Blue grows slowly by 0.0025 per frame up to 0.28, then holds 60 frames.
                        if (snow.scaleXY <= 0.28f) {
                            snow.scaleXY += 0.0025f;
                            snow.scale = snow.scaleXY;
                            snow.width += 0.35f;
                        }
                        else{
                            ++snow.realtime;
                        }
                        if (snow.realtime >= 60) {
                            snow.scaleYX -= 0.01f;
                            snow.scale = snow.scaleYX;
                            snow.width -= 0.8f;
                        }

                        if (snow.scale > 0.03f) {
                            snowSprite.setScale(snow.scale);
                        }
                        else{
                            snowSprite.setScale(0.03f);
                            snow.starflag = true;
                        }
                        this.scoreSprite.setRegion(Assets.atlasbtns.findRegion("score50"));

                        this.scoreSprite.setPosition(snow.px-25, snow.scoreY+snow.py);

                        break;
                    case Snowflake.TYPE_BLACK:
                        // Black peaks at 0.20 and holds 180 frames, three times longer than white
                        // or blue, and shows the 200-point image.
                        if (snow.scaleXY <= 0.20f) {
                            snow.scaleXY += 0.0025f;
                            snow.scale = snow.scaleXY;
                            snow.width += 0.30f;
                        }
                        else{
                            ++snow.realtime;
                        }
                        if (snow.realtime >= 180) {
                            snow.scaleYX -= 0.01f;
                            snow.scale = snow.scaleYX;
                            snow.width -= 0.8f;
                        }

                        if (snow.scale > 0.03f) {
                            snowSprite.setScale(snow.scale);
                        }
                        else{
                            snowSprite.setScale(0.03f);
                            snow.starflag = true;
                        }
                        this.scoreSprite.setPosition(snow.px-25, snow.scoreY+snow.py);
                        this.scoreSprite.setRegion(Assets.atlasbtns.findRegion("score200"));
                        break;
                    case Snowflake.TYPE_ORANGE:
                        // scaleYX is the direction and speed: ±1 moves the scale 0.01 per frame
                        // and ±6 moves it 0.06. realtime stops counting once it is pinned at 500.
                        snow.scaleXY += snow.scaleYX*0.01f;
                        snow.scale = snow.scaleXY;
                        snow.width += snow.scaleYX*1.2f;
                        if(snow.realtime!=500)
                            ++snow.realtime;
                        snowSprite.setScale(snow.scale);


                        // For the first 60 frames the flake pulses between 0.08 and 0.18. After
                        // that, reaching 0.1 or below switches to +6, so it climbs from 0.1 to 1.2
                        // in about 19 frames. At 1.2 or above it switches to -6 and pins realtime
                        // at 500.
                        if(snow.realtime<=60){
                            if(snow.scaleXY>=0.18f) snow.scaleYX = -1f;
                            else if(snow.scaleXY<=0.08f) snow.scaleYX = 1f;
                        }
                        else{
                            // The realtime checks against 500 stop the final shrink from being
                            // started again or bounced back upward.
                            if(snow.scaleXY>=1.2f&&snow.realtime!=500){
                                snow.scaleYX = -6f;
                                snow.realtime = 500;
                            }
                            else if(snow.scaleXY<=0.1f&&snow.realtime<500){
                                snow.scaleYX = 6f;
                            }
                        }
                        // A step of 0.06 can push the scale below zero, so the sprite is clamped
                        // to 0.03 at the moment the star starts.
                        if (snow.scale < 0.04f&&snow.realtime==500) {
                            snowSprite.setScale(0.03f);
                            snow.starflag = true;
                        }
                        this.scoreSprite.setPosition(snow.px-25, snow.scoreY+snow.py);
                        this.scoreSprite.setRegion(Assets.atlasbtns.findRegion("score50"));
                        break;
                    case Snowflake.TYPE_TOUCH:
                        if (snow.scaleXY <= 0.4f) {
                            snow.scaleXY += 0.005f;
                            snow.scale = snow.scaleXY;
                            snow.width += 0.45f;
                        }
                        else{
                            ++snow.realtime;
                        }
                        if (snow.realtime >= 60) {
                            snow.scaleYX -= 0.01f;
                            snow.scale = snow.scaleYX;
                            snow.width -= 0.8f;
                        }

                        if (snow.scale > 0.03f) {
                            snowSprite.setScale(snow.scale);
                        }
                        else{
                            snowSprite.setScale(0.03f);
                            snow.starflag = true;
                        }
                        // Touch flakes animate like white ones, but the shared score sprite is
                        // moved off screen and its region is left as it was.
                        this.scoreSprite.setPosition(-100, -100);
                        break;
                    case Snowflake.TYPE_PURPLE:
                        // Purple matches yellow except that it peaks at 0.9 with a smaller width
                        // step.
                        if (snow.scaleXY <= 0.9f) {
                            snow.scaleXY += 0.05f;
                            snow.scale = snow.scaleXY;
                            snow.width += 3.80f;
                        }
                        else{
                            ++snow.realtime;
                        }
                        if (snow.realtime >= 5) {
                            snow.scaleYX -= 0.1f;
                            snow.scale = snow.scaleYX;
                            snow.width -= 0.4f;
                        }

                        if (snow.scale > 0.03f) {
                            snowSprite.setScale(snow.scale);
                        }
                        else{
                            snowSprite.setScale(0.03f);
                            snow.starflag = true;
                        }

                        this.scoreSprite.setPosition(snow.px-25, snow.scoreY+snow.py);
                        this.scoreSprite.setRegion(Assets.atlasbtns.findRegion("score50"));
                        break;
                }

                // Popup alpha rises by 0.012 per frame until it passes 0.96, then falls. The popup
                // rises 0.35 per frame and is drawn only while scoreY is below 51, about 146
                // frames when scoreY starts at 0.
                if(snow.scoreAlp>0.96f) snow.scoreFlag = -1;
                if(snow.scoreY<51){
                    snow.scoreAlp += snow.scoreFlag*0.012f;
                    snow.scoreY += 0.35f;
                    this.scoreSprite.setScale(0.7f);
                    this.scoreSprite.draw(batch,snow.scoreAlp);
                }
            }
            snowSprite.setPosition(snow.px-snowwidth, snow.py-snowwidth);
            // The sprite is new, so rotate leaves its rotation equal to snow.angle for this frame.
            snowSprite.rotate(snow.angle);
            if (!snow.starflag)
                snowSprite.draw(batch);
            else {
                // starSprite is shared, so each rotate(5) adds up across all active stars and
                // frames. A star that starts at scale 1 shrinks by 0.06 per frame and is drawn for
                // about 15 frames.
                if(snow.starScale>0.1f) {
                    this.starSprite.setPosition(snow.px - 14, snow.py - 14);
                    this.starSprite.rotate(5);
                    this.starSprite.setScale(snow.starScale);
                    snow.starScale = snow.starScale - 0.06f;
                    this.starSprite.draw(batch);
                }
                else{
                    // This only marks the flake for removal; this method does not delete it from
                    // world.snows.
                    snow.state = Snowflake.STATE_REMOVE;
                }
            }
        }
    }
}
