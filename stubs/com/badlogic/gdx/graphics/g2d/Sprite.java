/* Stand-in for the libGDX engine (0.9.x API as this game calls it): called members only. */
package com.badlogic.gdx.graphics.g2d;

/** A region with a position, rotation and scale; drawing is the renderer's and does nothing here. */
public class Sprite extends TextureRegion {
	private float x, y, rotation, scale = 1;

	public Sprite(TextureRegion region) {
		super(region);
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void translate(float xAmount, float yAmount) {
		x += xAmount;
		y += yAmount;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void rotate(float degrees) {
		rotation += degrees;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public void draw(SpriteBatch batch) {
		batch.draw(this, x, y);
	}

	/**
	 * alphaModulation is ignored, as are rotation and scale.
	 */
	public void draw(SpriteBatch batch, float alphaModulation) {
		batch.draw(this, x, y);
	}
}
