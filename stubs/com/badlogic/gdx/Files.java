/* Stand-in for the libGDX engine (0.9.x API as this game calls it): called members only. */
package com.badlogic.gdx;

import com.badlogic.gdx.files.FileHandle;

public interface Files {
	FileHandle internal(String path);

	FileHandle external(String path);
}
