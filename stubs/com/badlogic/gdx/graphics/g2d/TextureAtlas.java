/* Stand-in for the libGDX engine (0.9.x API as this game calls it): called members only. */
package com.badlogic.gdx.graphics.g2d;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a libGDX pack file: a page is its image's file name and the page's settings, then each
 * region is its name followed by indented lines such as "xy: 0, 0" and "size: 64, 32".
 */
public class TextureAtlas {
	private final Map<String, AtlasRegion> regions = new HashMap<String, AtlasRegion>();

	public TextureAtlas(FileHandle packFile) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(packFile.read(), "UTF-8"))) {
			Texture page = null;
			AtlasRegion region = null;
			for (String line; (line = in.readLine()) != null;) {
				if (line.trim().length() == 0) {
					page = null;
				} else if (page == null) {
					page = new Texture(packFile.sibling(line.trim()));
				} else if (!Character.isWhitespace(line.charAt(0)) && !line.contains(":")) {
					region = new AtlasRegion(page, line.trim());
					// A repeated name keeps the last region, while libGDX findRegion returns the
					// first.
					regions.put(region.name, region);
				} else if (region != null && line.trim().startsWith("xy:")) {
					int[] xy = numbers(line);
					region.regionX = xy[0];
					region.regionY = xy[1];
				} else if (region != null && line.trim().startsWith("size:")) {
					int[] size = numbers(line);
					region.regionWidth = size[0];
					region.regionHeight = size[1];
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("Cannot read " + packFile.path(), e);
		}
	}

	private static int[] numbers(String line) {
		String[] parts = line.substring(line.indexOf(':') + 1).split(",");
		return new int[] { Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()) };
	}

	/** The region of that name, or null when the atlas has none. */
	public AtlasRegion findRegion(String name) {
		return regions.get(name);
	}

	public static class AtlasRegion extends TextureRegion {
		public final String name;

		AtlasRegion(Texture texture, String name) {
			this.texture = texture;
			this.name = name;
		}
	}
}
