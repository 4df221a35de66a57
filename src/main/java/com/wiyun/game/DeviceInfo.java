/*
 * Holds the app key and secret set at init, and builds this device's identifiers and traits from
 * the platform id, a stored random id and build fields.
 */
package com.wiyun.game;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * The app's key and secret (given to WiGame.init) and what identifies this device.
 */
class DeviceInfo {
	static String appKey;
	static String secret;

	static String getAppKey() {
		return appKey;
	}

	static String getSecret() {
		return secret;
	}

	static String getDeviceId() {
		String id = Settings.Secure.getString(WiGame.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		// Falls back to the stored random id when the platform's id is null or empty.
		return TextUtils.isEmpty(id) ? getDeviceUuid() : id;
	}

	/** A random id made on the first run and kept in the preferences "wiyun_device". */
	static synchronized String getDeviceUuid() {
		// The method is synchronized, so two first callers cannot each make and store a different
		// id.
		SharedPreferences prefs = WiGame.getContext().getSharedPreferences("wiyun_device", Context.MODE_PRIVATE);
		String uuid = prefs.getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString("uuid", uuid).commit();
		}
		return uuid;
	}

	static String getUniqueId() {
		// When the platform id is missing, both halves are the same random id, giving a value of
		// the form "u:u".
		return getDeviceId() + ":" + getDeviceUuid();
	}

	static boolean isEmulator() {
		return "sdk".equals(Build.PRODUCT) || "google_sdk".equals(Build.PRODUCT) || Build.FINGERPRINT.startsWith("generic");
	}

	static String getCarrier() {
		TelephonyManager tm = (TelephonyManager) WiGame.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String carrier = tm == null ? null : tm.getNetworkOperatorName();
		// Gives "" when there is no telephony service or no operator name.
		return carrier == null ? "" : carrier;
	}
}
