/* Stand-in for the libGDX engine (0.9.x API as this game calls it): called members only. */
package com.badlogic.gdx.math;

/** A 4x4 matrix in column-major order, as OpenGL takes it. */
public class Matrix4 {
	public final float[] val = new float[16];
}
