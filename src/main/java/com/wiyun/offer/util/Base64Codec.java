/*
 * Encodes and decodes Base64 with Android's codec, putting no line breaks in the output.
 */
package com.wiyun.offer.util;

import android.util.Base64;

public class Base64Codec {
	public static byte[] encode(byte[] data) {
		return Base64.encode(data, Base64.NO_WRAP);
	}

	public static byte[] decode(byte[] data) {
		return Base64.decode(data, Base64.NO_WRAP);
	}
}
