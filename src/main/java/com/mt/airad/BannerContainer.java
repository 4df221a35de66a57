package com.mt.airad;

import android.webkit.WebView;

// the WebView of AdHost and the ad it shows
class BannerContainer {
	static class Banner {
		final String name;
		final String url;

		Banner(String name, String url) {
			this.name = name;
			this.url = url;
		}
	}

	/**
	 * Null until the first ad arrives; it is set on the UI thread before that ad's page loads.
	 */
	Banner banner;
	final WebView webView;

	BannerContainer(WebView webView) {
		this.webView = webView;
	}
}
