/*
 * Shared entry point that throttles ad requests and hands request and report work to a background
 * Timer. requestAd and the report methods check the network and the interaction timer and reply to
 * the listener or callback with an error code on failure; otherwise they schedule ResponseTask or
 * ScheduledImpression with no delay. setAppContext has to run before the first getInstance, since
 * the constructor uses the stored context. The static helpers give other classes in the package
 * access to private members.
 */
package com.mt.airad;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

class AdManager {
	private static volatile AdManager instance = null;
	private static Context appContext = null;
	private Timer interactionTimer;
	protected boolean busy = false;
	private Timer refreshTimer = null;
	private TimerTask refreshTask = null;
	/**
	 * Throttle counter. It starts at 15 so the first requestAd passes; startRefreshTimer resets it
	 * to 0, and it must be raised back to at least 15 before another request goes through.
	 * incrementTimerCount returns the old value, then adds one.
	 */
	private int timerCount = 15;

	private AdManager(Context context) {
		setAppContext(context);
		AdLog.init(context);
		// The interaction timer exists only for a valid app ID. Without it, scheduleImpression
		// fails with 2005, while requestAd creates the timer once it gets past its throttle and
		// network checks.
		if (isAppIdValid()) {
			ensureInteractionTimer();
		}
	}

	static int incrementTimerCount(AdManager manager) {
		return manager.timerCount++;
	}

	/**
	 * Cancels any earlier task so only one RefreshTask is scheduled, reusing the same Timer
	 * thread; the new task starts at once and repeats every 1000 ms.
	 */
	private void startRefreshTimer() {
		timerCount = 0;
		if (refreshTimer == null)
			refreshTimer = new Timer();
		if (refreshTask != null)
			refreshTask.cancel();
		refreshTask = new RefreshTask(this);
		refreshTimer.schedule(refreshTask, 0, 1000);
	}

	private void applyErrorCode(int errorCode) {
		AdResponseStore.getInstance().lastResponse = null;
		AdResponseStore.getInstance().cache.clear();
		AdGlobals.hasError = true;
		AdGlobals.errorCode = errorCode;

	}

	protected static void setAppContext(Context context) {
		if (appContext == null) {
			appContext = context;
		}
	}

	static void setError(AdManager manager, int errorCode) {
		manager.applyErrorCode(errorCode);
	}

	static boolean fetchAdFor(AdManager manager, AdResponseListener listener) {
		return manager.fetchAd(listener);
	}

	private ImpressionCallback createImpressionCallback(final int code) {

		return new ImpressionCallbackImpl(this);
	}

	private void ensureInteractionTimer() {
		if (interactionTimer == null) {
			interactionTimer = new Timer();
		}
	}

	private boolean fetchAd(AdResponseListener listener) {
		AdRequester adRequester = new AdRequester();
		adRequester.setOnADResponsedListener(listener);
		return adRequester.requestAd(appContext);

	}

	private boolean isAppIdValid() {
		boolean retVal = false;
		String appId = ConnectionState.getAppId();

		if (appId == null) {
			AdLog.toast("没有设置APPID！");
		} else {
			// A non-null ID is rejected only when it is longer than one character and fails the
			// character tests on its first two positions; a one-character ID always passes.
			if (appId.length() > 1 && appId.charAt(1) == 45 && appId.charAt(0) != 49) {
				AdLog.toast("APPID不合法！");
			} else {
				retVal = true;
			}
		}
		return retVal;
	}

	protected static boolean isContextSet() {
		return (appContext != null);
	}

	/**
	 * Double-checked locking on the volatile field ensures only one instance is created across
	 * threads.
	 */
	protected static AdManager getInstance() {
		if (instance == null) {
			synchronized (AdManager.class) {
				if (instance == null) {
					instance = new AdManager(appContext);
				}
			}
		}

		return instance;
	}

	/**
	 * With a null callback, both failure paths are silent. Unlike requestAd, this method never
	 * creates a missing interaction timer.
	 */
	protected void scheduleImpression(int code, String url, final ImpressionCallback callback) {
		if (!AdUtils.isNetworkConnected(appContext)) {
			if (callback != null) {
				AdLog.debug("network is not connected");
				AdLog.toast("暂时无法连接网络，请检查您的网络设置");
				callback.impressionResponsedCallback(2005);
			}
		} else {
			if (interactionTimer == null) {

				if (callback != null) {
					AdLog.debug("interactionTimer is null");

					callback.impressionResponsedCallback(2005);
				}
			} else {
				interactionTimer.schedule(new ScheduledImpression(this, callback, code, url),

				0);
			}
		}

	}

	protected void requestAd(AdResponseListener listener) {
		// Example: right after a request, timerCount is 0, so a second call gets 2006 and returns
		// without touching the refresh timer.
		if (timerCount < 15) {
			AdLog.debug("timerCount:return" + timerCount);
			AdLog.toast("对不起，广告刷新过快. 请稍后再尝试");
			if (listener != null) {
				listener.adResponsedCallback(2006, null);
			}

			return;
		}
		AdLog.debug("timerCount:start" + timerCount);
		// The throttle is reset before the network check, so a request that then fails for lack of
		// network still blocks the next one.
		startRefreshTimer();
		if (!AdUtils.isNetworkConnected(appContext)) {
			if (listener != null) {
				AdLog.debug("network:not available");
				AdLog.toast("暂时无法连接网络，请检查您的网络设置");
				listener.adResponsedCallback(2005, null);
			}
		} else {
			if (interactionTimer == null) {

				if (listener != null) {
					AdLog.debug("interactionTimer is null");

					listener.adResponsedCallback(2005, null);
				}
				interactionTimer = new Timer();
			} else {
				interactionTimer.schedule(new ResponseTask(this, listener), 0);

			}
		}
	}

	/**
	 * The three report methods differ only in the code they pass along: 1007 for a click, 1006 for
	 * a show, 1005 for a load.
	 */
	protected void reportClick(String url) {
		scheduleImpression(1007, url, createImpressionCallback(1007));
	}

	protected void reportShow(String url) {
		scheduleImpression(1006, url, createImpressionCallback(1006));
	}

	protected void reportLoad(String url) {
		scheduleImpression(1005, url, createImpressionCallback(1005));
	}

}
