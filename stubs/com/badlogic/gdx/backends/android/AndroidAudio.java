/* Stand-in for the libGDX engine (0.9.x API as this game calls it): called members only. */
package com.badlogic.gdx.backends.android;

import com.badlogic.gdx.Audio;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;

import java.io.IOException;

/** A device stand-in: checks that the sound file is there and plays nothing. */
class AndroidAudio implements Audio {
	public Sound newSound(FileHandle file) {
		check(file);
		return new Sound();
	}

	public Music newMusic(FileHandle file) {
		check(file);
		return new Music();
	}

	private static void check(FileHandle file) {
		try {
			file.read().close();
		} catch (IOException e) {
			throw new RuntimeException("Cannot read " + file.path(), e);
		}
	}
}
