package com.wiyun.offer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

/**
 * The app's keys and what the requests tell the server about this device.
 */
public class DeviceInfo {
	private static String appKey;
	private static String secret;
	private static String deviceId;
	private static String deviceUuid;
	private static String channel;
	private static String carrierName;

	/**
	 * The host app sets the key and secret. They stay null until then.
	 */
	public static void setAppKey(String key) {
		appKey = key;
	}

	public static void setSecret(String key) {
		secret = key;
	}

	public static String getAppKey() {
		return appKey;
	}

	public static String getSecret() {
		return secret;
	}

	/**
	 * The uuid is made once and kept in the app's preferences; the device id is ANDROID_ID, or the
	 * uuid where there is none. The channel is the manifest's meta-data "channel".
	 */
	public static void init(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("wioffer", Context.MODE_PRIVATE);
		// The uuid outlives restarts, but not the clearing of the app's data.
		deviceUuid = prefs.getString("uuid", null);
		if (deviceUuid == null) {
			deviceUuid = UUID.randomUUID().toString();
			// commit writes at once, before the id is used.
			prefs.edit().putString("uuid", deviceUuid).commit();
		}
		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = deviceUuid;
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The carrier is empty when there is no telephony service.
		carrierName = tm == null ? "" : tm.getNetworkOperatorName();
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// A missing meta-data block or key leaves channel null. It becomes "" below, so after
			// init the getter never returns null.
			channel = info.metaData == null ? null : info.metaData.getString("channel");
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}
		if (channel == null) {
			channel = "";
		}
	}

	/**
	 * This getter, the uuid getter and the carrier getter return null until init has run.
	 */
	public static String getDeviceId() {
		return deviceId;
	}

	public static String getDeviceUuid() {
		return deviceUuid;
	}

	public static boolean isEmulator() {
		// Either mark is enough to count as an emulator.
		return "sdk".equals(Build.PRODUCT) || Build.FINGERPRINT.startsWith("generic");
	}

	public static String getBuildId() {
		return Build.ID;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getChannel() {
		return channel;
	}

	public static String getCarrierName() {
		return carrierName;
	}

	/**
	 * The app market found on the device, or "" when there is none.
	 */
	public static String getMarketName() {
		// Only this one package is checked. Any other store gives "".
		return WiOffer.isAppInstalled("com.android.vending") ? "Android Market" : "";
	}
}
