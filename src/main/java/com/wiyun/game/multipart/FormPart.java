/*
 * Subclasses supply a name, the data and, optionally, a file name. The base class builds the
 * header, measures the part's bytes and writes header, data and a trailing CRLF, which
 * MultipartFormEntity frames with boundaries.
 */
package com.wiyun.game.multipart;

import java.io.IOException;
import java.io.OutputStream;

import android.os.Message;

import com.wiyun.game.WiGame;

/**
 * One part of a multipart/form-data body. A part that tracks progress posts message 1004 (bytes
 * of its key sent) to the WiGame handler once it is written.
 */
public abstract class FormPart {
	private boolean trackProgress;
	private String progressKey;

	public abstract String getName();

	public String getFileName() {
		return null;
	}

	public abstract byte[] getData();

	public void setTrackProgress(boolean trackProgress) {
		this.trackProgress = trackProgress;
	}

	public void setProgressKey(String progressKey) {
		this.progressKey = progressKey;
	}

	String getHeader() {
		StringBuilder sb = new StringBuilder("Content-Disposition: form-data; name=\"").append(getName()).append('"');
		// A file name marks the part as binary. Without one, the part goes out as UTF-8 text.
		if (getFileName() != null) {
			sb.append("; filename=\"").append(getFileName()).append("\"\r\nContent-Type: application/octet-stream");
		} else {
			sb.append("\r\nContent-Type: text/plain; charset=UTF-8");
		}
		return sb.append("\r\n\r\n").toString();
	}

	public int getLength() {
		// The 2 is the CRLF after the data. For example, a 60-byte header with 5 data bytes gives
		// 67.
		return toBytes(getHeader()).length + getData().length + 2;
	}

	void writeTo(OutputStream out) throws IOException {
		out.write(toBytes(getHeader()));
		out.write(getData());
		out.write(toBytes("\r\n"));
		if (trackProgress) {
			// arg1 carries the part's full length, header included, and obj carries the progress
			// key.
			Message msg = WiGame.getHandler().obtainMessage(1004, getLength(), 0, progressKey);
			WiGame.getHandler().sendMessage(msg);
		}
	}

	static byte[] toBytes(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (Exception e) {
			return new byte[0];
		}
	}
}
