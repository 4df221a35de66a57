package com.mt.airad;

/**
 * Receives the banner page's js-frame links; AdHost acts only on method "click".
 */
interface AdCallback {
	// a "js-frame:method:url:param" link of the banner page
	void onJsCall(String method, String param, String url);
}
