/*
 * Shares one libGDX Logger, tagged "log", as an interface constant.
 */
package com.pelvolix.snow.common;

import com.badlogic.gdx.utils.Logger;

public interface Log {
	public static Logger log = new Logger("log");
}
