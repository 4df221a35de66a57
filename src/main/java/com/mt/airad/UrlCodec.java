package com.mt.airad;

import android.util.Base64;

// the encoding of a request's h and b parameters: URL-safe Base64 of the UTF-8 text
class UrlCodec {
	/**
	 * URL-safe alphabet with no padding or line breaks; "hi" encodes to "aGk".
	 */
	private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

	protected static String encode(String text) {
		try {
			return Base64.encodeToString(text.getBytes("UTF-8"), FLAGS);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	protected static String decode(String code) {
		try {
			// Decoding must use the same flags as encode, or unpadded input fails.
			return new String(Base64.decode(code, FLAGS), "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
