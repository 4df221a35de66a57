/*
 * Declares paired Set and UnSet methods that take no arguments and return nothing.
 */
package com.pelvolix.snow.screen;

public interface Switchable {
	void Set();
	void UnSet();
}
