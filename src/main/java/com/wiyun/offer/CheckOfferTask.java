/*
 * Runs on its own thread to ask the server whether one stored offer still needs to register. It
 * reads the stored credentials for the offer id and decrypts the app key and secret. If WiOffer is
 * not initialized, it seeds the SDK globals with them. It then posts a form to /offer/check. When
 * the server reports no error and says registration is needed, the pending entry is removed and
 * CHECK_PENDING_REGISTER is broadcast. Every exception is swallowed. The finally block closes the
 * HTTP connections and resets WiOffer's context when WiOffer still reports it is not initialized.
 */
package com.wiyun.offer;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;


import com.wiyun.offer.model.CheckResponse;
import com.wiyun.offer.model.OfferDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckOfferTask extends Thread {
	private Context context;
	private String offerId;
	/**
	 * One static interceptor is shared by the client of every task.
	 */
	private static HttpResponseInterceptor interceptor = new ResponseInterceptor();;
	
	public CheckOfferTask(Context context, String offerId) {
		this.context = context;
		this.offerId = offerId;
	}
	
	/**
	 * Builds a new client and connection manager on each call; run's finally block shuts them
	 * down. Timeouts are 10 seconds on wifi and 30 seconds otherwise. A proxy is used only off
	 * wifi, when one is set and its host is not null.
	 */
	private DefaultHttpClient createHttpClient() {
		boolean wifiConnected = NetworkState.checkWifiConnected(context);
    	//init HttpClient
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		try {
			// If this registration throws, the client is left with only the http scheme.
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		} catch(Exception ignored) {}
		HttpParams params = new BasicHttpParams();
		
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8); 
		HttpProtocolParams.setUseExpectContinue(params, false);
		HttpClientParams.setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);
		HttpConnectionParams.setConnectionTimeout(params, wifiConnected ? 10000 : 30000); 
		HttpConnectionParams.setSoTimeout(params, wifiConnected ? 10000 : 30000);
		ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
		DefaultHttpClient client = new DefaultHttpClient(manager, params);
		client.addResponseInterceptor(interceptor);
		if (!wifiConnected && NetworkState.isProxySet()) {
			HttpHost host = NetworkState.getProxyHost();
			if (host != null) {
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, host);
			}
		}
		return client;
	}
	
	/**
	 * Wraps a top-level array so JSONObject can parse it: "[1,2]" becomes {"items":[1,2]}.
	 */
	private JSONObject parseJson(String response) throws JSONException {
		if (response.startsWith("[")) {
			StringBuilder sb = new StringBuilder();
			sb.append("{\"").append("items").append("\":").append(response).append('}');
			return new JSONObject(sb.toString());
		} else {
			return new JSONObject(response);
		}
	}
	
	@Override
	public void run() {
		// This check sits before the try, so an early return here skips the finally block.
		if (context == null || TextUtils.isEmpty(offerId)) {
			return;
		}
		
		DefaultHttpClient client = null;
		try {
			String[] info = OfferDatabase.getCredentials(offerId);
			// Needs exactly three entries with the first two non-empty. The third entry is sent
			// unchecked as wg_user_id.
			if (info == null || info.length != 3 || TextUtils.isEmpty(info[0]) || TextUtils.isEmpty(info[1])) {
				return;
			}
			String appKey = OfferUtils.decryptString(null, info[0], "offer");
			String secret = OfferUtils.decryptString(null, info[1], "offer");
			if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(secret)) {
				return;
			}
			
			if (!WiOffer.isInitialized()) {
				WiOffer.initContext(context);
		    	DeviceInfo.setAppKey(appKey);
		    	DeviceInfo.setSecret(secret);
		    	DeviceInfo.init(context);
			}
			
			// Uses the secure base URL only off wifi with a proxy set, the same case in which
			// createHttpClient adds the proxy.
			StringBuilder url = new StringBuilder(NetworkState.checkWifiConnected(context)
                    || !NetworkState.isProxySet() ? Tracker.baseUrl : Tracker.secureBaseUrl)
		    .append("/offer/check");
			String country = Locale.getDefault().getCountry();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("app_key", DeviceInfo.getAppKey()));
			params.add(new BasicNameValuePair("device_id", DeviceInfo.getDeviceId()));
			params.add(new BasicNameValuePair("device_uuid", DeviceInfo.getDeviceUuid()));
			// The country parameter is left out when the default locale has no country.
			if (!TextUtils.isEmpty(country)) {
				params.add(new BasicNameValuePair("country", country));
			}
			params.add(new BasicNameValuePair("o", DeviceInfo.isEmulator() ? "Android Emulator" : "Android"));
			params.add(new BasicNameValuePair("v", Build.VERSION.RELEASE));
			params.add(new BasicNameValuePair("b", DeviceInfo.getBuildId()));
			params.add(new BasicNameValuePair("m", DeviceInfo.getModel()));
		    params.add(new BasicNameValuePair("c", DeviceInfo.getChannel()));
		    params.add(new BasicNameValuePair("cn", DeviceInfo.getCarrierName()));
		    params.add(new BasicNameValuePair("mn", DeviceInfo.getMarketName()));
			params.add(new BasicNameValuePair("cv", "1.3"));
			params.add(new BasicNameValuePair("offer_id", offerId));
			params.add(new BasicNameValuePair("event", "register"));
			params.add(new BasicNameValuePair("wg_user_id", info[2]));
			Map<String, String> extras = WiOffer.getExtras();
			if (extras != null) {
				// Each extra is sent with an "ex_" prefix, so key "ref" goes out as "ex_ref".
				for (Map.Entry<String, String> e : extras.entrySet()) {
					params.add(new BasicNameValuePair("ex_" + e.getKey(), e.getValue()));
				}
			}
			Tracker.recordRequest(params, "POST", "/offer/check");   
			HttpPost post = new HttpPost(url.toString());
			post.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			Tracker.attachHeaders(post);
			client = createHttpClient();
			HttpResponse response = client.execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			// Any status below 300 counts as success. A 3xx or higher response is dropped without
			// any action.
			if (statusCode < HttpStatus.SC_MULTIPLE_CHOICES) {
				String s = Tracker.entityToString(response.getEntity());
				JSONObject obj = parseJson(s);
				CheckResponse cr = CheckResponse.fromJson(obj);
				// The pending entry stays when the response has an error or does not ask for
				// registration.
				if (!cr.hasError() && cr.needsRegister()) {
					OfferDatabase.removePending(offerId);
					context.sendBroadcast(new Intent("com.wiyun.offer.CHECK_PENDING_REGISTER"));
				}
			}
		} catch (Exception ignored) {
		} finally {
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
			// Drops the Context reference, so any later call to run() returns at the first check.
			context = null;
			if (!WiOffer.isInitialized()) {
				WiOffer.initContext(null);
			}
		}
	}
}
