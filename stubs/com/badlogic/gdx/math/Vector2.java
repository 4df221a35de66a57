/* Stand-in for the libGDX engine (0.9.x API as this game calls it): called members only. */
package com.badlogic.gdx.math;

public class Vector2 {
	public float x, y;
}
