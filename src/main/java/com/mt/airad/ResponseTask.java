package com.mt.airad;

import java.util.TimerTask;

// fetches an ad off the main thread; an error clears the stored ads before the listener hears of it
class ResponseTask extends TimerTask implements AdResponseListener {
	private final AdManager manager;
	private final AdResponseListener listener;

	ResponseTask(AdManager manager, AdResponseListener listener) {
		this.manager = manager;
		this.listener = listener;
	}

	@Override
	public void run() {
		AdManager.fetchAdFor(manager, this);
	}

	public void adResponsedCallback(int code, BannerContainer.Banner banner) {
		// Only a missing ad sets the error. The listener is told in every case, after the error is
		// set.
		if (banner == null) {
			AdManager.setError(manager, code);
		}
		if (listener != null) {
			listener.adResponsedCallback(code, banner);
		}
	}
}
