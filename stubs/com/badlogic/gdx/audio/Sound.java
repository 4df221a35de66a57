/* Stand-in for the libGDX engine (0.9.x API as this game calls it): called members only. */
package com.badlogic.gdx.audio;

/** A device stand-in: plays nothing. */
public class Sound {
	public void play() {
	}
}
