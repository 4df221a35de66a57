package com.mt.airad;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

// asks the server (ConnectionState.getServer()) for an ad; the answer is JSON: code, name and url of the
// banner page, and the skin (fv, skin, base) when the one held (SdkDataCollector's fv) is not the server's
class AdRequester {
	protected static final int OK = 2000;

	private AdResponseListener listener;

	protected void setOnADResponsedListener(AdResponseListener listener) {
		this.listener = listener;
	}

	/**
	 * Blocks on the network. The listener always hears the result, with a null banner on any
	 * failure. Returns whether an ad came.
	 */
	protected boolean requestAd(Context ctx) {
		BannerContainer.Banner banner = null;
		String response = send(new AdRequestBuilder().buildRequest(ctx, "2"));
		int code = codeOf(response);
		if (code == OK) {
			try {
				JSONObject json = new JSONObject(response);
				// Once "skin" is present, fv and base must be too. If any is missing the whole
				// response becomes 2005 and no ad is shown.
				if (json.has("skin")) {
					AdImageCache.getInstance().updateFromJson(json.getString("fv"), json.getString("skin"), json.getString("base"));
				}
				banner = new BannerContainer.Banner(json.getString("name"), json.getString("url"));
				// The ad is stored only after both name and url have parsed.
				AdResponseStore.getInstance().lastResponse = banner;
				AdResponseStore.getInstance().cache.put(banner.name, banner);
			} catch (JSONException e) {
				AdLog.error("ad response", e);
				// An OK response that can't be parsed is reported like no response at all.
				code = 2005;
			}
		}
		if (listener != null) {
			listener.adResponsedCallback(code, banner);
		}
		return banner != null;
	}

	// the server's code in a response, 2005 without one
	protected static int codeOf(String response) {
		try {
			// 2005 covers no body, a body that is not JSON, and a missing code.
			return response == null ? 2005 : new JSONObject(response).getInt("code");
		} catch (JSONException e) {
			return 2005;
		}
	}

	// the body of the server's answer to a request, null when there is none
	protected static String send(String request) {
		try {
			// The request is appended unescaped, so it must already be fit for a query string.
			HttpURLConnection conn = (HttpURLConnection) new URL(ConnectionState.getServer() + "?" + request).openConnection();
			// Each limit is 10 s, so an unresponsive server can hold the call for about 20 s.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = is.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			is.close();
			// The body is read as UTF-8 whatever charset the response declares.
			return out.toString("UTF-8");
		} catch (IOException e) {
			AdLog.error("request", e);
			return null;
		}
	}
}
