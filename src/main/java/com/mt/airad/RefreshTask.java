package com.mt.airad;

import java.util.TimerTask;

// counts the seconds since the last ad request, up to the 15 that AdManager.requestAd waits for
class RefreshTask extends TimerTask {
	private final AdManager manager;

	RefreshTask(AdManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		// The task stops itself once the count reaches 15.
		if (AdManager.incrementTimerCount(manager) >= 15) {
			cancel();
		}
	}
}
