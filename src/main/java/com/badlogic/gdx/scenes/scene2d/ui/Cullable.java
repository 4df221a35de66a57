package com.badlogic.gdx.scenes.scene2d.ui;

import com.badlogic.gdx.math.Rectangle;

/** Indicates this widget should restrict rendering to the specified area. Typically when an actor can be larger than the viewable
 * area, eg a ScrollPane. */
public interface Cullable {
	/**
	 * Called with the rectangle outside of which drawing may be skipped.
	 */
	public void setCullingArea (Rectangle cullingArea);
}
