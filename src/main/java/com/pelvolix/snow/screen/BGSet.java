/*
 * Callback with one no-argument BGSelect method; PlayScreen stores it and forwards it to MS.
 */
package com.pelvolix.snow.screen;

public interface BGSet {
	void BGSelect();
}
