/* Stand-in for the libGDX engine (0.9.x API as this game calls it): called members only. */
package com.badlogic.gdx.files;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** An internal file is read from the app's assets; an external one is a file on external storage. */
public class FileHandle {
	private final String path;
	private final AssetManager assets;
	private final File file;

	public FileHandle(AssetManager assets, String path) {
		this.assets = assets;
		this.path = path;
		this.file = null;
	}

	public FileHandle(File file) {
		this.assets = null;
		this.path = file.getPath();
		this.file = file;
	}

	public String path() {
		return path;
	}

	/** The handle of a file in the same folder. */
	public FileHandle sibling(String name) {
		String parent = new File(path).getParent();
		String siblingPath = parent == null ? name : parent + "/" + name;
		return file == null ? new FileHandle(assets, siblingPath) : new FileHandle(new File(siblingPath));
	}

	public InputStream read() {
		try {
			return file == null ? assets.open(path) : new FileInputStream(file);
		} catch (IOException e) {
			throw new RuntimeException("File not found: " + path, e);
		}
	}

	public OutputStream write(boolean append) {
		if (file == null) throw new RuntimeException("Cannot write an internal file: " + path);
		try {
			file.getParentFile().mkdirs();
			return new FileOutputStream(file, append);
		} catch (IOException e) {
			throw new RuntimeException("Cannot write " + path, e);
		}
	}
}
