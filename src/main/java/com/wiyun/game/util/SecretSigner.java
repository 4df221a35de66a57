package com.wiyun.game.util;

/**
 * The signer of com.wiyun.game.crypto under the name CacheSubmitter uses: local is its sign mode.
 */
public class SecretSigner extends com.wiyun.game.crypto.SecretSigner {
	public void setLocal(boolean local) {
		setSignMode(local);
	}
}
