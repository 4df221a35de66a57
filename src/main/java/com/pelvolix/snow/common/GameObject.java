/*
 * Base for moving game objects: a centre position px, py, a width that OverlapTester treats as a
 * radius, and a velocity vector.
 */
package com.pelvolix.snow.common;

import com.badlogic.gdx.math.Vector2;

public class GameObject {
	public final Vector2 velocity;

	public float px;
	public float py;
	public float width=60;
	

	/**
	 * 游戏角色父类
	 */
	public GameObject(float x, float y, float width) {
		this.px = x;
		this.py = y;
		this.velocity = new Vector2();
		this.width = width;
	}


   
}
