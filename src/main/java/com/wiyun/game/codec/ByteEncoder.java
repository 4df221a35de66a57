package com.wiyun.game.codec;

import java.security.MessageDigest;

import android.util.Base64;

/**
 * Byte codecs of the SDK: MD5 digests and the Base64 encoding that request signatures are made of.
 */
public class ByteEncoder {
	/**
	 * NO_WRAP leaves out line breaks, so the output fits on one line.
	 */
	public static byte[] encode(byte[] data) {
		return Base64.encode(data, Base64.NO_WRAP);
	}

	public static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (Exception e) {
			// An empty array, never null, when MD5 is not available.
			return new byte[0];
		}
	}
}
