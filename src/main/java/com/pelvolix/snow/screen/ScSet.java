/*
 * PlayScreen only stores this callback and forwards it to MS.
 */
package com.pelvolix.snow.screen;

public interface ScSet {
	void enterin();
}
