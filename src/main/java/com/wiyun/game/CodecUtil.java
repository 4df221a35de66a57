package com.wiyun.game;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.wiyun.game.codec.ByteEncoder;
import com.wiyun.game.crypto.SecretSigner;

/**
 * Text, digest and file helpers, and the image loader: images are kept as files named by their
 * id (type prefix and target id, e.g. "p_12" for user 12's portrait) and downloaded when missing,
 * with the broadcast com.wiyun.game.IMAGE_DOWNLOADED once a file arrives.
 */
class CodecUtil {
	/**
	 * Never throws; if the charset is unsupported the result is an empty array.
	 */
	static byte[] toBytes(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (Exception e) {
			return new byte[0];
		}
	}

	/**
	 * Never throws; if the charset is unsupported the result is an empty string.
	 */
	static String toText(byte[] b) {
		try {
			return new String(b, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	static byte[] digest(String s) {
		return ByteEncoder.md5(toBytes(s));
	}

	/** Signs data kept on the device under the name of its store ("i" items, "wiyun.db" the cache). */
	static byte[] sign(SecretSigner signer, byte[] data, String name) {
		// The key is secret:name, plus :deviceId in sign mode. For secret s and store "i" that
		// gives "s:i", or "s:i:d" on device d.
		String key = DeviceInfo.getSecret() + ':' + name;
		return signer.sign(signer.isSignMode() ? key + ':' + DeviceInfo.getDeviceId() : key, data);
	}

	static String encode(byte[] b) {
		return toText(ByteEncoder.encode(b));
	}

	static byte[] encode(String s) {
		return ByteEncoder.encode(toBytes(s));
	}

	/**
	 * Base64 without line wrapping, read back as UTF-8 text.
	 */
	static String decode(byte[] b) {
		return toText(Base64.decode(b, Base64.NO_WRAP));
	}

	/**
	 * Returns null on any failure, a missing file included.
	 */
	static byte[] readFile(File file) {
		try {
			return readStream(new FileInputStream(file));
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] readStream(InputStream in) throws Exception {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// The stream is closed in every case, including when reading fails.
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	static String escapeUrl(String url) {
		// Only spaces are escaped; "a b.png" becomes "a%20b.png".
		return url.replace(" ", "%20");
	}

	static int toInt(String s) {
		try {
			// Blanks around the number are ignored. Anything unparsable, null included, gives 0.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	static String getImageType(String id) {
		// The type keeps its underscore: "p_12" gives "p_". An id without one gives "".
		return id.substring(0, id.indexOf('_') + 1);
	}

	static String getImageTargetId(String id) {
		// "p_12" gives "12"; an id without an underscore is returned whole.
		return id.substring(id.indexOf('_') + 1);
	}

	/**
	 * Returns the image from the cache, or with reload (or when not cached) from its file; a
	 * missing file is downloaded from url when one is given. The id is put in the cache even
	 * while its image is missing, so that the cache tells which images were asked for.
	 */
	static Bitmap loadImage(Map<String, Bitmap> cache, boolean reload, String type, String targetId, String url) {
		String id = type + targetId;
		// A null cached entry counts as a miss, so a missing image is looked for again on each
		// call.
		if (cache != null && !reload && cache.get(id) != null) {
			return cache.get(id);
		}
		File file = new File(new File(WiGame.filesDir, "images"), id);
		// A file that exists but does not decode is downloaded again when a url is given.
		Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
		if (bitmap == null && url != null) {
			// The download runs in the background, so this call still returns null. The broadcast
			// says when to ask again.
			download(id, url, file);
		}
		if (cache != null) {
			// Null is stored as well, which marks the id as asked for.
			cache.put(id, bitmap);
		}
		return bitmap;
	}

	static Bitmap loadBitmap(Map<String, Bitmap> cache, boolean reload, String id, String url) {
		return loadImage(cache, reload, getImageType(id), getImageTargetId(id), url);
	}

	private static void download(final String id, final String url, final File file) {
		new Thread("WiGame image thread") {
			@Override
			public void run() {
				try {
					byte[] data = readStream(new URL(escapeUrl(url)).openStream());
					// The images directory is created on the first download.
					file.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(file);
					out.write(data);
					out.close();
					// The broadcast is sent only after the whole file has been written.
					WiGame.getContext().sendBroadcast(new Intent("com.wiyun.game.IMAGE_DOWNLOADED").putExtra("image_id", id));
				} catch (Exception e) {
				}
			}
		}.start();
	}

	static void disableViews(ViewGroup group) {
		setEnabled(group, false);
	}

	static void enableViews(ViewGroup group) {
		setEnabled(group, true);
	}

	/**
	 * Recurses into nested groups. The group passed in keeps its own enabled state.
	 */
	private static void setEnabled(ViewGroup group, boolean enabled) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			child.setEnabled(enabled);
			if (child instanceof ViewGroup) {
				setEnabled((ViewGroup) child, enabled);
			}
		}
	}
}
