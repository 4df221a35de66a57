/*
 * Logs each impression's code and passes any code other than AdRequester.OK (2000) to
 * AdManager.setError for its manager.
 */
package com.mt.airad;

class ImpressionCallbackImpl implements ImpressionCallback {
	private final AdManager manager;

	ImpressionCallbackImpl(AdManager manager) {
		this.manager = manager;
	}

	public void impressionResponsedCallback(int code) {
		AdLog.debug("impression: " + code);
		if (code != AdRequester.OK) {
			AdManager.setError(manager, code);
		}
	}
}
