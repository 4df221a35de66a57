/* Stand-in for the libGDX engine (0.9.x API as this game calls it): called members only. */
package com.badlogic.gdx.graphics;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

/** An orthographic camera looking down the z axis, without zoom or rotation. */
public class OrthographicCamera {
	public final Vector3 position = new Vector3();
	public final Matrix4 combined = new Matrix4();
	public float viewportWidth, viewportHeight;

	public OrthographicCamera(float viewportWidth, float viewportHeight) {
		this.viewportWidth = viewportWidth;
		this.viewportHeight = viewportHeight;
	}

	/** Sets combined to the projection of the viewport around position onto -1..1. */
	public void update() {
		float[] m = combined.val;
		java.util.Arrays.fill(m, 0);
		m[0] = 2 / viewportWidth;
		m[5] = 2 / viewportHeight;
		// Depth is fixed at -1, where libGDX derives it from near and far.
		m[10] = -1;
		m[12] = -2 * position.x / viewportWidth;
		m[13] = -2 * position.y / viewportHeight;
		m[15] = 1;
	}

	/** Turns screen pixels (y down, from the top left) into world coordinates (y up). */
	public void unproject(Vector3 vec) {
		float screenWidth = Gdx.graphics.getWidth(), screenHeight = Gdx.graphics.getHeight();
		vec.x = vec.x / screenWidth * viewportWidth + position.x - viewportWidth / 2;
		vec.y = (screenHeight - vec.y) / screenHeight * viewportHeight + position.y - viewportHeight / 2;
	}
}
