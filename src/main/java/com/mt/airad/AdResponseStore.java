package com.mt.airad;

import java.util.HashMap;

class AdResponseStore {
	private static AdResponseStore instance = null;

	// the last ad received, and every ad received by name
	protected BannerContainer.Banner lastResponse = null;
	/**
	 * Keyed by name, so a later ad with the same name replaces the earlier one.
	 */
	protected final HashMap<String, BannerContainer.Banner> cache = new HashMap<String, BannerContainer.Banner>();

	/**
	 * Synchronized so that concurrent first calls still share one instance.
	 */
	protected static synchronized AdResponseStore getInstance() {
		if (instance == null) {
			instance = new AdResponseStore();
		}
		return instance;
	}
}
