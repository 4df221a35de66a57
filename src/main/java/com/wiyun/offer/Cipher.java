package com.wiyun.offer;

import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the given 16-byte key: the encoding of the credentials stored with an offer.
 */
public class Cipher {
	public byte[] encrypt(byte[] data, byte[] key) {
		return run(javax.crypto.Cipher.ENCRYPT_MODE, data, key);
	}

	/**
	 * Returns null when the data does not decrypt with this key.
	 */
	public byte[] decrypt(byte[] data, byte[] key) {
		return run(javax.crypto.Cipher.DECRYPT_MODE, data, key);
	}

	private byte[] run(int mode, byte[] data, byte[] key) {
		try {
			// With PKCS5 padding the output is the input rounded up to the next 16 bytes, e.g. 20
			// bytes give 32 and 16 bytes give 32.
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(mode, new SecretKeySpec(key, "AES"));
			return c.doFinal(data);
		} catch (Exception e) {
			// null on any failure: a key of the wrong length, bad padding or a missing algorithm.
			return null;
		}
	}
}
