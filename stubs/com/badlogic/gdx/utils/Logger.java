/* Stand-in for the libGDX engine (0.9.x API as this game calls it): called members only. */
package com.badlogic.gdx.utils;

public class Logger {
	private final String tag;

	public Logger(String tag) {
		this.tag = tag;
	}
}
