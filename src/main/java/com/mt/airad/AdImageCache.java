/*
 * Keeps the ad's image resources in AdResources, either downloading them over HTTP or reading them
 * back from a versioned folder on external storage. getVersion is the read side: when every name
 * in ResourceNames.FILE_NAMES is cached, it decodes those files and returns the version stored
 * under "FV"; otherwise it returns "0". updateFromJson is the write side: it maps JSON entries to
 * URLs, downloads the images, installs and caches them, then records the version. setAppContext
 * must be given an Activity before the first getInstance, because the constructor casts that
 * context for AdPreferences.
 */
package com.mt.airad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class AdImageCache {
	private static AdImageCache instance = null;

	/**
	 * Scratch slot used only inside applyBitmaps and set back to null after a successful pass, so
	 * the last downloaded image does not stay referenced here.
	 */
	private Bitmap bitmap;
	private int version;
	private AdPreferences prefs;
	private static Context appContext = null;

	private AdImageCache() {
		prefs = AdPreferences.getOrCreate((Activity) appContext);
	}

	/**
	 * Only the first non-null context is kept; a different context passed later is ignored.
	 */
	protected static void setAppContext(Context ctx) {
		if (appContext == null) {
			appContext = ctx;
		}
	}

	/**
	 * Writes the image as PNG at quality 100, but only when hasStorageSpace passes and no file of
	 * that name exists yet, so an already cached copy is never overwritten by a newer download.
	 */
	private void saveBitmap(Bitmap bm, String picName) {
		File f;
		String path;
		BufferedOutputStream out;

		if (hasStorageSpace()) {
			try {
				path = Environment.getExternalStorageDirectory() + "/.airAD/1.3/";
				if (!(new File(path + picName).exists())) {
					new File(path).mkdirs();
					f = new File(path, picName);
					out = new BufferedOutputStream(new FileOutputStream(f));
					try {
						bm.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
					} finally {
						out.close();
					}
				}
			} catch (IOException e) {
				// A failed write can leave a partial file that would later pass the exists check
				// in needsDownload, so it is removed.
				new File(Environment.getExternalStorageDirectory() + "/.airAD/1.3/" + picName).delete();
			}
		}
	}

	/**
	 * True only with write permission, mounted media and more than 1000 KB free. Example:
	 * 4096-byte blocks with 500 available give 2,048,000 bytes, which is 2000 KB after dividing by
	 * 1024, so the check passes.
	 */
	private boolean hasStorageSpace() {
		StatFs statFs;
		long freeSpace;

		if ((AdUtils.hasPermission(appContext, "android.permission.WRITE_EXTERNAL_STORAGE"))) {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
				freeSpace = (long) statFs.getBlockSize() * statFs.getAvailableBlocks() / 1024;
				if ((int) freeSpace > 1000) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Starts at true so that unusable storage counts as needing a download; with usable storage,
	 * the result is true only if at least one FILE_NAMES entry is missing from the cache folder.
	 */
	private boolean needsDownload() {
		boolean exists;
		File f;
		String[] resourceFiles;

		resourceFiles = ResourceNames.FILE_NAMES;
		exists = true;
		if (hasStorageSpace()) {
			exists = false;
			for (String resourceFile : resourceFiles) {
				f = new File(Environment.getExternalStorageDirectory() + "/.airAD/1.3/" + resourceFile);
				if (!f.exists()) {
					exists = true;
					break;
				}
			}
		}
		return exists;
	}

	/**
	 * Returns false when nothing came back, since downloadBitmaps yields an empty map on any
	 * failure. Otherwise each of the four known names replaces its AdResources field, and every
	 * non-null image goes to saveBitmap, including FILE_NAMES entries outside those four.
	 */
	private boolean applyBitmaps(HashMap<String, String> imageUrls) {
		HashMap<String, Bitmap> bitmaps;
		boolean retVal = false;
		try {
			bitmaps = downloadBitmaps(imageUrls);
			if (bitmaps.isEmpty()) {
				retVal = false;
			} else {
				for (String resourceFile : ResourceNames.FILE_NAMES) {
					AdLog.debug("resourceFile: " + resourceFile);
					bitmap = bitmaps.get(resourceFile);
					if (bitmap != null) {
						if (resourceFile.equals("close")) {
							AdResources.close = bitmap;

						} else {
							if (resourceFile.equals("banner_bg")) {
								AdResources.bannerBg = bitmap;

							} else {
								if (resourceFile.equals("banner_fg")) {
									AdResources.bannerFg = bitmap;

								} else {
									if(resourceFile.equals("ad_conner"))
									{
										AdResources.adConner=bitmap;
									}
								}
							}
						}
						saveBitmap(bitmap, resourceFile);
					}
				}

				bitmap = null;
				retVal = true;
			}
		} catch (NullPointerException e) {

		}

		return retVal;
	}

	/**
	 * Decodes each cached file straight into the matching AdResources field; a missing file is
	 * only logged. getVersion calls this only after needsDownload reports every file present.
	 */
	private void loadBitmaps() {
		File f;
		for (String resourceFile : ResourceNames.FILE_NAMES) {

			f = new File(Environment.getExternalStorageDirectory() + "/.airAD/1.3/" + resourceFile);
			InputStream is= null;
			try {
				is = new FileInputStream(f);
			} catch (FileNotFoundException e) {

				AdLog.error("readFiles", e);
			}

			if (resourceFile.equals("close")) {

				AdResources.close = BitmapFactory.decodeStream(is);

			} else {
				if (resourceFile.equals("banner_bg")) {
					AdResources.bannerBg = BitmapFactory.decodeStream(is);

				} else {
					if (resourceFile.equals("banner_fg")) {
						AdResources.bannerFg = BitmapFactory.decodeStream(is);

					} else {
						if(resourceFile.equals("ad_conner"))
						{
							AdResources.adConner=BitmapFactory.decodeStream(is);
						}
					}
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	protected static AdImageCache getInstance() {
		if (instance == null) {
			instance = new AdImageCache();
		}
		return instance;
	}

	// these bitmap references will be loaded into the app
	// images will not be saved into cache in this method
	protected HashMap<String, Bitmap> downloadBitmaps(HashMap<String, String> images) {
		HashMap<String, Bitmap> bitmaps;
		Bitmap bitmap;
		URL url;
		HttpURLConnection conn;
		InputStream is;
		String[] resourceFiles;

		bitmaps = new HashMap<String, Bitmap>();
		try {
			resourceFiles = ResourceNames.FILE_NAMES;
			// Only names that are both in FILE_NAMES and in images are fetched, with a 10 s
			// connect timeout; a non-200 reply just leaves that name out.
			for (int i = 0; i < resourceFiles.length; i++) {
				if (images.containsKey(resourceFiles[i])) {
					url = new URL(images.get(resourceFiles[i]));
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(10000);
					conn.setDoInput(true);
					conn.connect();
					if (conn.getResponseCode() == 200) {
						is = conn.getInputStream();
						bitmap = BitmapFactory.decodeStream(is);
						bitmaps.put(resourceFiles[i], bitmap);
						is.close();
					}
				}
			}
		} catch (MalformedURLException e) {
			// Any exception discards everything already fetched, so the outcome is all or nothing:
			// with three URLs where the second throws IOException, the first image is dropped and
			// the map comes back empty.
			bitmaps.clear();
		} catch (IOException e) {
			bitmaps.clear();
		} catch (NullPointerException e) {

			bitmaps.clear();
		}

		return bitmaps;
	}

	/**
	 * Each FILE_NAMES key with a non-empty string in the JSON becomes baseUrl plus that value; for
	 * example, baseUrl "img/" and "close":"c.png" give "img/c.png". Other keys are ignored, and
	 * malformed JSON leaves the map empty, so nothing is applied.
	 */
	protected boolean updateFromJson(String version, String json, String baseUrl) {
		HashMap<String, String> imageUrls;
		JSONObject jsonMetaList;
		String[] resourceFiles;
		imageUrls = new HashMap<String, String>();
		try {
			jsonMetaList = new JSONObject(json);
			resourceFiles = ResourceNames.FILE_NAMES;
			if (!(jsonMetaList.length() == 0)) {
				for (String resourceFile : resourceFiles) {
					if (!jsonMetaList.optString(resourceFile).equals("")) {
						imageUrls.put(resourceFile, baseUrl + jsonMetaList.getString(resourceFile));
					}

				}
			}
		} catch (JSONException e) {

		}

		// The version is written under "FV" only when images were applied and storage passes
		// hasStorageSpace. version must parse as a decimal integer, or NumberFormatException
		// leaves this method.
		if (applyBitmaps(imageUrls) && hasStorageSpace()) {
			prefs.putValue("FV", Integer.parseInt(version));
		}

		return false;
	}

	/**
	 * Returns "0" whenever the cache is incomplete or unusable; otherwise it also loads the cached
	 * images into AdResources as a side effect. If "FV" was never written, getInt's default of 0
	 * makes the result "0" as well.
	 */
	protected String getVersion() {
		if (needsDownload()) {
			version = 0;
		} else {
			version = prefs.getInt("FV");
			loadBitmaps();
		}
		return "" + version;
	}
}
