package com.mt.airad;

/**
 * Implemented by AdHost, and by ResponseTask, which passes the call on.
 */
interface AdResponseListener {
	// code is the server's code (AdRequester.OK with an ad) or an error code; banner is null without an ad
	void adResponsedCallback(int code, BannerContainer.Banner banner);
}
