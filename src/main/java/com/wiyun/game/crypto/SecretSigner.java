package com.wiyun.game.crypto;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs what the SDK keeps on the device (HMAC-MD5 under a key that CodecUtil.sign makes from the
 * app's secret); in sign mode that key is tied to this device too, so rows copied from another
 * device fail their check.
 */
public class SecretSigner {
	/**
	 * sign() itself does not read this flag.
	 */
	private boolean signMode;

	public void setSignMode(boolean signMode) {
		this.signMode = signMode;
	}

	public boolean isSignMode() {
		return signMode;
	}

	/**
	 * The key text is taken as UTF-8. The result is an empty array, never null, when the MAC
	 * cannot be made.
	 */
	public byte[] sign(String key, byte[] data) {
		try {
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacMD5"));
			return mac.doFinal(data);
		} catch (Exception e) {
			return new byte[0];
		}
	}
}
