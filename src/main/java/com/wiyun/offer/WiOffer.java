package com.wiyun.offer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.wiyun.offer.event.EventDispatcher;
import com.wiyun.offer.model.Campaign;
import com.wiyun.offer.model.Offer;
import com.wiyun.offer.model.OfferDatabase;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

/**
 * The offer wall SDK's entry point. init starts the event dispatcher with OfferEventHandler and
 * loads the settings. The coins requests come back to handler as messages: 1000/1001 balance,
 * 1002/1003 spent, 1004/1005 awarded (arg1 the change, or obj the error), 1006 offer rewarded.
 */
public class WiOffer {
	static Context context;
	static Campaign settings;
	// the offers waiting for the server's answer to an event, by id
	static final Map<String, Offer> pendingOffers = new Hashtable<String, Offer>();
	static final Map<String, Offer> installedOffers = new Hashtable<String, Offer>();
	// the offer list as last fetched, for the banner
	static File offerFile;
	static File offersCacheFile;
	private static String userId;
	private static Map<String, String> extras;
	private static boolean initialized;
	private static int coins;

	/**
	 * Keeps the last known coins.
	 */
	static Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1000:
					// A balance answer replaces the count; a spend (1002) or an award (1004) adds
					// arg1 to it, so arg1 must already carry the sign of the change.
					coins = msg.arg1;
					break;
				case 1002:
				case 1004:
					coins += msg.arg1;
					break;
				case 1006:
					// A rewarded offer does not add its bonus here. It asks the server for the
					// balance again, and message 1000 then sets the count.
					getCoins();
					break;
			}
		}
	};

	public static void init(Context ctx, String appKey, String secretKey) {
		initContext(ctx);
		DeviceInfo.setAppKey(appKey);
		DeviceInfo.setSecret(secretKey);
		DeviceInfo.init(ctx);
		initialize();
	}

	/**
	 * Points the Tracker at the app's server, starts the dispatcher and the download thread once and
	 * asks for the settings until they are loaded. Does nothing before init has given a context.
	 */
	public static void initialize() {
		if (context == null) {
			return;
		}
		// The plain, secure and server URLs are all the same string, taken from the app's
		// wioffer_server resource.
		Tracker.baseUrl = Tracker.secureBaseUrl = Tracker.serverUrl = context.getString(ResourceIds.getId(
				"wioffer_server", "string"));
		// The offer list and its cache are the same file in the app's private files directory.
		offerFile = offersCacheFile = new File(context.getFilesDir(), "wioffer_offers.json");
		// The handler and the threads are started only on the first call. The server URL and the
		// file above are set again on every call.
		if (!initialized) {
			initialized = true;
			EventDispatcher.getInstance().addHandler(new OfferEventHandler());
			EventDispatcher.getInstance().start();
			DownloadThread.startInstance();
		}
		// Settings are requested on every initialize until setSettings gives a non-null Campaign.
		if (settings == null) {
			Tracker.send(6, "/offer/settings");
		}
	}

	static void initContext(Context ctx) {
		context = ctx;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static Context getContext() {
		return context;
	}

	public static Campaign getSettings() {
		return settings;
	}

	static void setSettings(Campaign campaign) {
		settings = campaign;
	}

	public static void setSandboxMode(boolean sandbox) {
		Tracker.sandbox = sandbox;
	}

	public static boolean isUserIdRequired() {
		return settings != null && settings.isUserIdRequired();
	}

	public static String getUserId() {
		return userId;
	}

	static Map<String, String> getExtras() {
		return extras;
	}

	public static String getTitle() {
		return settings == null ? "" : settings.getTitle();
	}

	public static String getCoinName() {
		return settings == null ? "" : settings.getPointsName();
	}

	public static boolean isCoinsVisible() {
		return settings != null && settings.isCoinsVisible();
	}

	public static int getMaxOffers() {
		return settings == null ? 0 : settings.getMaxOffers();
	}

	/**
	 * Asks the server for the balance (message 1000) and returns the last known coins.
	 */
	public static int getCoins() {
		Tracker.send(3, "/coins/balance");
		// coins changes only through handler on the main looper. A call made on the main thread
		// therefore returns the value from before this request's answer.
		return coins;
	}

	/**
	 * Returns true only when the server took the coins (message 1002); a refusal gives 1003.
	 */
	public static boolean spendCoins(int count) {
		return !Tracker.request(4, "/coins/spend", "count", String.valueOf(count)).failed;
	}

	/**
	 * Asks the server to add the coins (message 1004); a refusal gives 1005.
	 */
	public static boolean awardCoins(int count) {
		return !Tracker.request(5, "/coins/award", "count", String.valueOf(count)).failed;
	}

	/**
	 * Takes an offer into pendingOffers, where the server's answer to its event finds it; false
	 * when the event may not be sent (a user id is required and there is none).
	 */
	static boolean checkOffer(Offer offer) {
		// When a user id is required and there is none, the offer is not put in pendingOffers.
		if (isUserIdRequired() && TextUtils.isEmpty(getUserId())) {
			return false;
		}
		pendingOffers.put(offer.getId(), offer);
		return true;
	}

	static void addPendingOffer(Offer offer) {
		// The offer is stored in the database even when checkOffer returns false.
		checkOffer(offer);
		OfferDatabase.save(offer);
	}

	static void notifyOfferCompleted(String offerId, String name, int bonus) {
		// The offer carries only the id, name and bonus. Case 1006 of handler does not read it.
		Offer offer = new Offer();
		offer.setId(offerId);
		offer.setName(name);
		offer.setBonus(bonus);
		// This goes through the main looper, so it may be called from any thread.
		handler.sendMessage(Message.obtain(handler, 1006, offer));
	}

	public static boolean isAppInstalled(String packageName) {
		// Any exception counts as not installed. That includes NameNotFoundException, and also a
		// null context before init.
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static boolean isNoticed(String packageName) {
		return NoticeDatabase.isRecorded(packageName);
	}

	static void markNoticed(String packageName) {
		NoticeDatabase.markNotified(packageName);
	}

	/**
	 * Throws ActivityNotFoundException when the package has nothing to launch.
	 */
	static void launchApp(String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			throw new ActivityNotFoundException(packageName);
		}
		// Needed because context may be the application context rather than an Activity, and
		// startActivity from a non-Activity context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	static void showToast(final String text) {
		// Posted to the main looper, so a worker thread may show a toast.
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * After the worker has brought the offers' status up to date, the offer list is fetched again.
	 */
	static void workerFinished() {
		Tracker.track("offers");
	}
}
