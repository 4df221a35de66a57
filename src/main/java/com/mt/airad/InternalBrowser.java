package com.mt.airad;

// a page opened from an ad (action 5)
class InternalBrowser {
	/**
	 * Null until setUrl is called.
	 */
	private String url;

	protected void setUrl(String url) {
		this.url = url;
	}

	protected String getUrl() {
		return url;
	}
}
