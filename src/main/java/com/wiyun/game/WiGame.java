package com.wiyun.game;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.wiyun.game.codec.ByteEncoder;
import com.wiyun.game.crypto.SecretSigner;
import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.EventCenter;
import com.wiyun.game.event.EventListener;
import com.wiyun.game.model.impl.CurrentUser;

/**
 * The game service SDK's entry: init signs the device in and keeps the session; the handler
 * hands downloaded blobs on as the broadcast com.wiyun.game.BLOB_DOWNLOADED, a failed download as
 * com.wiyun.game.BLOB_DOWNLOAD_FAILED.
 */
public class WiGame {
	/** The service's host and port, set by init from the app's settings wy_host and wy_port. */
	static String host = "nimbus.example";
	static String port = "8000";
	public static String appVersion = "";
	public static File filesDir;
	public static int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	private static Context context;
	private static Handler handler;
	private static String channel;
	private static boolean loggingIn;
	private static String sessionKey;
	private static CurrentUser currentUser;

	/**
	 * Event 6 answers the sign-in; event 19 brings a user's details.
	 */
	private static final EventListener listener = new EventListener() {
		public void onEvent(ApiResponse response) {
			if (response.eventId == 6) {
				if (!response.failed) {
					JSONObject json = (JSONObject) response.body;
					currentUser = new CurrentUser(json.optJSONObject("user"));
					sessionKey = json.optString("session_key");
				}
				// Cleared whether or not the sign-in worked, so a later sign-in can start.
				setLoggingIn(false);
				if (!response.failed) {
					// requests refused before the sign-in go out again with the session
					ApiClient.retryFailedRequests();
					// Cached rows go out only after a session exists.
					new CacheSubmitter().start();
				}
			} else if (response.eventId == 19 && !response.failed) {
				JSONObject json = (JSONObject) response.body;
				// With no user yet getMyId is "", so an answer with no "id" also matches.
				if (json.optString("id").equals(getMyId())) {
					currentUser = new CurrentUser(json);
				}
			}
		}
	};

	public static void init(Context ctx, String appKey, String secretKey) {
		// The application context, so this static field holds no activity.
		context = ctx.getApplicationContext();
		// On the main looper, so the broadcasts are sent from the UI thread whichever thread posts
		// the message.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1045) {
					// The obj holds the name and a file path; the whole file goes into the "blob"
					// extra.
					String[] blob = (String[]) msg.obj;
					Intent intent = new Intent("com.wiyun.game.BLOB_DOWNLOADED");
					intent.putExtra("name", blob[0]);
					intent.putExtra("blob", CodecUtil.readFile(new File(blob[1])));
					context.sendBroadcast(intent);
				} else if (msg.what == 1048) {
					context.sendBroadcast(new Intent("com.wiyun.game.BLOB_DOWNLOAD_FAILED").putExtra("name", (String) msg.obj));
				} else if (msg.what == 1003 || msg.what == 1004) {
					// an upload's size (1003), then the bytes of each part sent (1004)
					Intent intent = new Intent("com.wiyun.game.UPLOAD_PROGRESS");
					intent.putExtra("name", (String) msg.obj);
					intent.putExtra(msg.what == 1003 ? "total" : "sent", msg.arg1);
					context.sendBroadcast(intent);
				}
			}
		};
		// Set before anything calls GameDatabase.open(WiGame.filesDir).
		filesDir = context.getFilesDir();
		try {
			// appVersion stays "" when the lookup fails.
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		// ResourceHelper needs the context, so this must come after it is set. A missing resource
		// throws here.
		host = ResourceHelper.getString("wy_host");
		port = ResourceHelper.getString("wy_port");
		DeviceInfo.appKey = appKey;
		DeviceInfo.secret = secretKey;
		// Reset so that calling init again starts signed out.
		sessionKey = null;
		currentUser = null;
		loggingIn = false;
		// Registered before login so the answer (event 6) reaches the listener.
		registerEventListener();
		ApiClient.login(null, true);
	}

	static void registerEventListener() {
		EventCenter.getInstance().addListener(listener);
	}

	static boolean isSandboxMode() {
		return false;
	}

	static boolean isAbroadOnly() {
		return false;
	}

	static synchronized boolean isLoggingIn() {
		return loggingIn;
	}

	/**
	 * Synchronized with isLoggingIn, since the flag is set from the listener and read from other
	 * threads.
	 */
	static synchronized void setLoggingIn(boolean value) {
		loggingIn = value;
	}

	public static boolean isLoggedIn() {
		// Signed in means a non-empty session key, so a blank "session_key" counts as signed out.
		return !TextUtils.isEmpty(sessionKey);
	}

	public static String getSessionKey() {
		return sessionKey;
	}

	public static CurrentUser getCurrentUser() {
		return currentUser;
	}

	public static String getMyId() {
		// "" when nobody is signed in; the cached rows store this as uid.
		return currentUser == null ? "" : currentUser.getId();
	}

	static String getDeviceBrand() {
		return Build.BRAND;
	}

	static String getDeviceModel() {
		return Build.MODEL;
	}

	static int getDpi() {
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	static boolean hasChannel() {
		return !TextUtils.isEmpty(channel);
	}

	static String getChannel() {
		return channel;
	}

	static boolean isHideRecharge() {
		return false;
	}

	/** Recharging is billing, which this build does not have: a stand-in that adds no coins. */
	static void openRecharge() {
	}

	public static Handler getHandler() {
		return handler;
	}

	public static Context getContext() {
		return context;
	}

	/** A score kept in the cache until CacheSubmitter submits it; its row is signed over what it holds. */
	public static class PendingScore {
		String leaderboardId;
		int score;
		/**
		 * Taken when the object is made; it is both stored as "ct" and signed.
		 */
		long time = System.currentTimeMillis();
		byte[] blob;
		double lat;
		double lon;

		public PendingScore(String leaderboardId, int score, byte[] blob, double lat, double lon) {
			this.leaderboardId = leaderboardId;
			this.score = score;
			this.blob = blob;
			this.lat = lat;
			this.lon = lon;
		}

		void writeValues(ContentValues cv) {
			cv.put("uid", getMyId());
			cv.put("lb_id", leaderboardId);
			cv.put("score", score);
			cv.put("ct", time);
			cv.put("blob", blob);
			cv.put("lat", lat);
			cv.put("lon", lon);
			// For lb "L1", score 500, time 1000, lat and lon 0 and no blob, the text is
			// "L1:500:1000:0.0:0.0:". A null id signs as "null". A signature over one format does
			// not match a row rebuilt in another.
			cv.put("sig", signRow(leaderboardId + ':' + score + ':' + time + ':' + lat + ':' + lon + ':'
					+ (blob == null ? "" : Arrays.toString(ByteEncoder.md5(blob)))));
		}
	}

	/** An unlocked achievement kept in the cache until CacheSubmitter submits it. */
	public static class AchievementRecord {
		String achievementId;
		long time = System.currentTimeMillis();

		public AchievementRecord(String achievementId) {
			this.achievementId = achievementId;
		}

		void writeValues(ContentValues cv) {
			cv.put("uid", getMyId());
			cv.put("ach_id", achievementId);
			cv.put("ct", time);
			// For achievement "A1" at time 1000 the text is "A1:1000".
			cv.put("sig", signRow(achievementId + ':' + time));
		}
	}

	/** The signature of a cached row, as CacheSubmitter checks it. */
	static byte[] signRow(String text) {
		SecretSigner signer = new SecretSigner();
		signer.setSignMode(true);
		// Signs the MD5 of the text, not the text itself.
		return CodecUtil.sign(signer, ByteEncoder.md5(CodecUtil.toBytes(text)), "wiyun.db");
	}
}
