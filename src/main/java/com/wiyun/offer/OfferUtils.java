/*
 * Static helpers shared across the SDK. They parse numbers and dotted versions, convert between
 * UTF-8, hex and bytes, and read and write files and HTTP bodies. They also wrap an external
 * Cipher with a derived key and Base64 to turn strings into stored bytes and back.
 * createHttpClient asks NetworkState whether to route through the system proxy, and parseOffers
 * turns a JSON array or object into Offer models. Most helpers swallow errors and return a
 * default, null or false instead of throwing.
 */
package com.wiyun.offer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.wiyun.offer.util.Base64Codec;
import com.wiyun.offer.util.FileNames;
import com.wiyun.offer.model.Offer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferUtils {
    /**
     * Used as both the connect and the socket read timeout in createHttpClient.
     */
    private static int timeoutMillis = 10 * 1000;

    /**
     * Scales by the display metrics of WiOffer's context; with no context the value is returned
     * unchanged, as if one dip were one pixel.
     */
    public static float dipToPx(float dip) {
        Context c = WiOffer.getContext();
        if (c != null) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                    c.getResources().getDisplayMetrics());
        } else {
            return dip;
        }
    }

    private static int incrementValue(int v) {
        return ++v;
    }

    public static int parseInt(int radix, String value) {
        return parseIntOrDefault(radix, value, 0);
    }

    public static int parseIntOrDefault(int radix, String value, int defaultValue) {
        int r = defaultValue;
        if (value != null) {
            try {
                // Parsing as long and casting keeps the low 32 bits, so "ffffffff" in radix 16
                // gives 4294967295, then -1. Whitespace is trimmed; null or malformed text leaves
                // the default.
                r = (int) Long.parseLong(value.trim(), radix);
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        return r;
    }

    public static int parseDecimal(String value) {
        return parseInt(10, value);
    }

    /**
     * Compares dot-separated segments as decimals, with non-numeric segments counting as 0, and
     * returns the first difference. "1.2.10" against "1.2.9" gives 10 - 9 = 1. When the shared
     * prefix is equal the longer version wins, so "1.2" against "1.2.0" gives 2 - 3 = -1. A null
     * version has no segments.
     */
    public static int compareVersions(String lvs, String rvs) {
        String[] leftVs = lvs == null ? new String[0] : lvs.split("\\.");
        String[] rightVs = rvs == null ? new String[0] : rvs.split("\\.");
        int leftSegCnt = leftVs.length;
        int rightSegCnt = rightVs.length;
        int numSegs = Math.min(leftSegCnt, rightSegCnt);
        for (int i = 0; i < numSegs; ++i) {
            int diff = parseDecimal(leftVs[i]) - parseDecimal(rightVs[i]);
            if (diff != 0) {
                return diff;
            }
        }
        return leftSegCnt - rightSegCnt;
    }

    public static String hashUrl(String url) {
        // A null url maps to the literal text "null" rather than a digest, so every null url
        // shares one name.
        return url == null ? "null" : toHexString(FileNames.digestString(url));
    }

    public static String toUtf8String(byte[] bytes) {
        return bytes == null ? "" : toUtf8String(bytes, 0, bytes.length);
    }

    public static String toUtf8String(byte[] bytes, int pos, int count) {
        String s = "";
        try {
            s = bytes == null ? "" : new String(bytes, pos, count, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // ignore
        }
        return s;
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returns writeBytesToFile's result: false when the bytes could not be written.
     */
    static boolean writeStringToFile(File file, String content) {
        boolean written = false;
        try {
            // Only encoding errors are caught, so null content throws NullPointerException to the
            // caller.
            byte[] buf = content.getBytes("utf-8");
            written = writeBytesToFile(file, buf);
        } catch (UnsupportedEncodingException e) {
            // ignore
        }
        return written;
    }

    static boolean writeBytesToFile(File file, byte[] content) {
        boolean written = false;
        FileOutputStream outStream = null;
        try {
            // Missing parent directories and the file itself are created first. FileOutputStream
            // then truncates any existing content, so the file ends up holding exactly these
            // bytes.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            outStream = new FileOutputStream(file);
            outStream.write(content);
            outStream.flush();

            // Set only after write and flush succeed; an IOException is logged and leaves false,
            // and the stream is closed either way.
            written = true;
        } catch (IOException e) {
            Log.w("OfferSdk", "Failed to cache ad to file: " + file.getAbsolutePath());
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        return written;
    }

    /**
     * A null string gives an empty array, with no encryption or Base64 step. Otherwise the UTF-8
     * bytes are encrypted under deriveKey(key) and the result is Base64-encoded. decryptString
     * with the same key string reverses this, since deriveKey always gives the same bytes for the
     * same input.
     */
    public static byte[] encryptString(Cipher c, String str, String key) {
        byte[] encrypted = null;
        if (str == null) {
            encrypted = new byte[0];
        } else {
            if (c == null) {
                c = new Cipher();
            }
            byte[] realKey = deriveKey(key);
            byte[] r = c.encrypt(getUtf8Bytes(str), realKey);
            encrypted = Base64Codec.encode(r);
        }
        return encrypted;
    }

    /**
     * Returns null for null or empty input, for any exception while decoding or decrypting, and
     * when the Cipher yields null.
     */
    public static String decryptString(Cipher c, String str, String key) {
        String decrypted = null;
        if (!TextUtils.isEmpty(str)) {
            if (c == null) {
                c = new Cipher();
            }
            try {
                byte[] realKey = deriveKey(key);
                byte[] r = Base64Codec.decode(getUtf8Bytes(str));
                byte[] d = c.decrypt(r, realKey);
                if (d != null) {
                    decrypted = toUtf8String(d);
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return decrypted;
    }

    public static byte[] getUtf8Bytes(String s) {
        byte[] bytes = null;
        if (s == null) {
            bytes = new byte[0];
        } else {
            try {
                bytes = s.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                // DataOutputStream.writeUTF emits a 2-byte length and then modified UTF-8, so the
                // first two bytes are dropped. That format encodes U+0000 as two bytes and
                // supplementary characters as surrogate pairs. Text whose encoded form exceeds
                // 65535 bytes makes writeUTF throw, and the result is then an empty array.
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(bos);
                    dos.writeUTF(s);
                    byte[] jdata = bos.toByteArray();
                    bos.close();
                    dos.close();
                    bytes = new byte[jdata.length - 2];
                    System.arraycopy(jdata, 2, bytes, 0, bytes.length);
                } catch (IOException ioe) {
                    bytes = new byte[0];
                }
            }
        }
        return bytes;
    }

    /**
     * Reads the whole file in 1024-byte chunks. An empty file gives a zero-length array, while any
     * Throwable, such as a missing file, gives null.
     */
    public static byte[] readFileBytes(File file) {
        byte[] bytes = null;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buf = new byte[1024];
            int c = 0;
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            while (c != -1) {
                c = in.read(buf);
                if (c != -1) {
                    byteStream.write(buf, 0, c);
                }
            }
            bytes = byteStream.toByteArray();
            byteStream.flush();
            byteStream.close();

        } catch (Throwable t) {
            // ignore
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        return bytes;
    }

    /**
     * Collects the entity body into one array. A null content stream gives null and read errors
     * are swallowed, also giving null. An IOException from getContent itself reaches the caller.
     */
    static byte[] readResponseBytes(HttpResponse response) throws IOException {
        byte[] bytes = null;
        byte[] buf = new byte[1024];
        int c = 0;

        HttpEntity entity = response.getEntity();
        InputStream inputStream = entity.getContent();

        if (inputStream != null) {
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                while (c != -1) {
                    c = inputStream.read(buf);
                    if (c != -1) {
                        byteStream.write(buf, 0, c);
                    }
                }
                bytes = byteStream.toByteArray();

            } catch (Exception e) {
                // ignore
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }

        return bytes;
    }

    public static String toHexString(byte[] data) {
        return toHexString(data, 0, data.length);
    }

    public static String toHexString(byte[] data, int off, int len) {
        if (data != null) {
            StringBuilder s = new StringBuilder();
            // The end is clamped to the array length, so an over-long len just stops at the last
            // byte.
            int maxLength = off + len;
            if (maxLength > data.length) {
                maxLength = data.length;
            }
            for (int i = off; i < maxLength; ++i) {
                char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c',
                        'd', 'e', 'f'};
                // Each byte becomes two lowercase digits, high nibble first. Masking before the
                // shift avoids sign extension: byte 0xA5 (-91) gives (0xA5 & 0xf0) >>> 4 = 10,
                // which is 'a', and 0xA5 & 0x0f = 5, which is '5', so "a5".
                s.append(digits[(data[i] & 0xf0) >>> 4]).append(digits[data[i] & 0x0f]);
            }
            return s.toString();
        } else {
            return "null";
        }
    }

    public static boolean isExternalStorageShared() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_SHARED.equals(state);
    }

    /**
     * Trims and parses in base 10; null or malformed text gives 0.
     */
    public static long parseLongOrZero(String value) {
        long result = 0;
        if (value != null) {
            try {
                result = Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        return result;
    }

    /**
     * Returns null when decoding runs out of memory, as well as when BitmapFactory cannot decode
     * the bytes.
     */
    public static Bitmap decodeBitmap(byte[] data, int offset, int length) {
        Bitmap bitmap = null;

        try {
            bitmap = BitmapFactory.decodeByteArray(data, offset, length);
        } catch (OutOfMemoryError e) {
            // ignore
        }

        return bitmap;
    }

    static DefaultHttpClient createHttpClient() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        PlainSocketFactory plainSocketFactory = PlainSocketFactory.getSocketFactory();
        // Only the http scheme on port 80 is registered.
        schemeRegistry.register(new Scheme("http", plainSocketFactory, 80));

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        // HTTP/1.1 with UTF-8 content and no Expect: 100-continue handshake, so request bodies are
        // sent without waiting for an interim reply.
        HttpProtocolParams.setUseExpectContinue(params, false);

        HttpConnectionParams.setConnectionTimeout(params, timeoutMillis);
        HttpConnectionParams.setSoTimeout(params, timeoutMillis);

        // The thread-safe connection manager lets one client serve requests from several threads.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        DefaultHttpClient c = new DefaultHttpClient(cm, params);
        // The system proxy is applied only when NetworkState reports no Wi-Fi and a default proxy
        // host is set. That includes the case where NetworkState was never initialised, since
        // isConnected is then false.
        if (!NetworkState.isConnected() && NetworkState.isProxySet()) {
            HttpHost proxyHost = NetworkState.getProxyHost();
            if (proxyHost != null) {
                c.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);
            }
        }

        return c;
    }

    /**
     * Returns the text after the last dot of the final path segment. It returns "" when there is
     * no dot or the name starts with one, so "/a/.rc" gives "".
     */
    public static final String getFileExtension(String path) {
        int end = path.lastIndexOf(File.separatorChar);
        // With no separator, lastIndexOf gives -1 and substring(0) keeps the whole path.
        // "/sdcard/a.b/file" reduces to "file", which has no dot, so the result is "".
        path = path.substring(end + 1);

        end = path.lastIndexOf('.');
        return end == -1 || end == 0 ? "" : path.substring(end + 1);
    }

    /**
     * Builds the key from two digests of the same length. A fixed string's bytes are shifted and
     * XORed per index and then digested. The caller's key is UTF-8 encoded and digested. Byte i of
     * the first digest is XORed with byte length-1-i of the second, so the key bytes are combined
     * in reverse order. A null key is digested as empty bytes.
     */
    private static byte[] deriveKey(String key) {
        byte[] orgKey = getUtf8Bytes("com.wiyun.offer");
        for (int i = 0; i < orgKey.length; ++i) {
            orgKey[i] += 2010 % (i + 6);
            incrementValue(0x21 ^ (orgKey[i] + 1001));
            orgKey[i] ^= i + 111;
            incrementValue(0x2c ^ (orgKey[0] + orgKey[i]));
            orgKey[i] += 449 % (i + 6);
        }

        orgKey = FileNames.digestBytes(orgKey);

        byte[] orgKey2 = getUtf8Bytes(key);
        int pos = orgKey[0] - orgKey[4];
        pos = Math.abs(pos);

        incrementValue(pos ^ orgKey[pos % orgKey.length]);
        orgKey2 = FileNames.digestBytes(orgKey2);

        for (int i = 0; i < orgKey.length; ++i) {
            orgKey[i] = (byte) (orgKey[i] ^ orgKey2[orgKey.length - 1 - i]);
        }

        return orgKey;
    }

    private static JSONObject parseJsonObject(String json) throws JSONException {
        // A top-level array is wrapped as {"items":[...]}, so "[{...}]" becomes
        // "{\"items\":[{...}]}" and parseOffers reads both shapes the same way.
        if (json.startsWith("[")) {
            StringBuilder s = new StringBuilder();
            s.append("{\"").append("items").append("\":").append(json).append('}');

            return new JSONObject(s.toString());
        } else {
            return new JSONObject(json);
        }
    }

    /**
     * A missing "items" array gives an empty list. Entries for which Offer.fromJson returns null
     * are skipped, and a non-object entry throws JSONException.
     */
    public static List<Offer> parseOffers(String json) throws JSONException {
        JSONObject jo = parseJsonObject(json);
        JSONArray jsonOffers = jo.optJSONArray("items");
        List<Offer> offers = new ArrayList<Offer>();
        if (jsonOffers != null) {
            int count = jsonOffers.length();
            for (int i = 0; i < count; ++i) {
                JSONObject r = jsonOffers.getJSONObject(i);
                Offer offer = Offer.fromJson(r);
                if (offer != null) {
                    offers.add(offer);
                }
            }
        }
        return offers;
    }

    /**
     * Percent-encodes only spaces, square brackets and pipes; every other character, including an
     * existing "%", is left as is.
     */
    static String escapeUrl(String url) {
        url = url.replace(" ", "%20");
        url = url.replace("[", "%5B");
        url = url.replace("]", "%5D");
        url = url.replace("|", "%7C");
        return url;
    }
}
