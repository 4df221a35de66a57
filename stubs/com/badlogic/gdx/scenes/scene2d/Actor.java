/* Stand-in for the libGDX engine (0.9.x API as this game calls it): called members only. */
package com.badlogic.gdx.scenes.scene2d;

public class Actor {
	public float x, y, width, height;
}
