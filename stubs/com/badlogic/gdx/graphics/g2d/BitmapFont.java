/* Stand-in for the libGDX engine (0.9.x API as this game calls it): called members only. */
package com.badlogic.gdx.graphics.g2d;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;

/** A renderer stand-in: loads the font's page image and draws no text. */
public class BitmapFont {
	public BitmapFont() {
	}

	public BitmapFont(FileHandle fontFile, FileHandle imageFile, boolean flip) {
		new Texture(imageFile);
	}

	public void setColor(Color color) {
	}

	public void setScale(float scale) {
	}

	public void draw(SpriteBatch batch, CharSequence str, float x, float y) {
	}
}
