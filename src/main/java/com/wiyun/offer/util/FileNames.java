/*
 * Hashes bytes, or a string's UTF-8 bytes, with MD5 into a 16-byte digest.
 */
package com.wiyun.offer.util;

import com.wiyun.offer.OfferUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests, which OfferUtils.hashUrl makes the cache file names from.
 */
public class FileNames {
	public static byte[] digestBytes(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			// MD5 is a digest every Java platform must supply, so a missing one is thrown as a
			// broken runtime rather than as a checked error.
			throw new IllegalStateException(e);
		}
	}

	public static byte[] digestString(String s) {
		return digestBytes(OfferUtils.getUtf8Bytes(s));
	}
}
