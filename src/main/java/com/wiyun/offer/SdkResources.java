/*
 * Supplies SDK strings from the "com.wiyun.offer.sdk" resource bundle and a dialog background
 * decoded from embedded PNG bytes. The bundle loads lazily and reloads whenever the default
 * locale's country differs from the last one seen.
 */
package com.wiyun.offer;

import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.util.Locale;
import java.util.ResourceBundle;

public class SdkResources {
	private static String country = Locale.getDefault().getCountry();
	private static ResourceBundle bundle;
	
	public static Drawable createDialogBackground() {
		Drawable result = null;
		try {
			// Returns null if decoding throws.
			result = Drawable.createFromStream(new ByteArrayInputStream(OfferImages.pngDataMedium), "wy_dialog_bg");
		} catch(Exception ignored) {}
		return result;
	}
	
	//required for internalization
	public static String getString(String key) {
		ResourceBundle b = getBundle();
		// A missing key throws MissingResourceException from ResourceBundle.
		return b.getString(key);
	}
	
	private static boolean countryChanged() {
		String c = Locale.getDefault().getCountry();
		boolean result = !country.equals(c);
		if (result) {
			country = c;
		}
		return result;
	}
	
	private static ResourceBundle getBundle() {
		if (bundle == null) {
			bundle = ResourceBundle.getBundle("com.wiyun.offer.sdk");
		} else if (countryChanged()) {
			bundle = ResourceBundle.getBundle("com.wiyun.offer.sdk");
		}
		return bundle;
	}
}
