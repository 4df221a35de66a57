package com.wiyun.offer;

import android.util.Log;

import com.wiyun.offer.event.Event;
import com.wiyun.offer.event.EventDispatcher;
import com.wiyun.offer.event.ResponseParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Sends the SDK's requests to the offer server. Each answer is parsed by ResponseParser into an
 * Event of the request's action and posted to the EventDispatcher.
 */
public class Tracker {
	/**
	 * The server's addresses; WiOffer.init sets them from the app's string "wioffer_server".
	 */
	public static String baseUrl;
	public static String secureBaseUrl;
	public static String serverUrl;
	/**
	 * In sandbox mode, every request carries sandbox=1 and is logged.
	 */
	static boolean sandbox;

	public static boolean isSandbox() {
		return sandbox;
	}

	static DefaultHttpClient newClient() {
		// Each request gets a client of its own, which is shut down when the request is done.
		DefaultHttpClient client = OfferUtils.createHttpClient();
		client.addResponseInterceptor(new ResponseInterceptor());
		return client;
	}

	static void attachHeaders(HttpPost post) {
		post.addHeader("Accept-Encoding", "gzip");
	}

	static String entityToString(HttpEntity entity) throws IOException {
		return EntityUtils.toString(entity, "UTF-8");
	}

	static void recordRequest(List<NameValuePair> params, String method, String path) {
		// Logs only in sandbox mode.
		if (sandbox) {
			Log.d("WiOffer", method + " " + path + " " + params);
		}
	}

	/**
	 * Posts the app's key, the device and the given key/value pairs to baseUrl + path, and returns
	 * the event it posted. A request that fails to get an answer gives a failed event.
	 */
	static Event request(int action, String path, String... params) {
		Event e = new Event();
		e.action = action;
		// The params are kept on the event as given, names and values alternating.
		e.params = params;
		String body = null;
		DefaultHttpClient client = newClient();
		try {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("app_key", DeviceInfo.getAppKey()));
			list.add(new BasicNameValuePair("device_id", DeviceInfo.getDeviceId()));
			list.add(new BasicNameValuePair("device_uuid", DeviceInfo.getDeviceUuid()));
			if (sandbox) {
				list.add(new BasicNameValuePair("sandbox", "1"));
			}
			// A trailing name with no value is dropped, e.g. 3 params send only the first pair.
			for (int i = 0; i < params.length - 1; i += 2) {
				list.add(new BasicNameValuePair(params[i], params[i + 1]));
			}
			recordRequest(list, "POST", path);
			HttpPost post = new HttpPost(baseUrl + path);
			post.setEntity(new UrlEncodedFormEntity(list, "utf-8"));
			attachHeaders(post);
			HttpResponse response = client.execute(post);
			// The status stays unset when no answer comes.
			e.statusCode = response.getStatusLine().getStatusCode();
			body = entityToString(response.getEntity());
		} catch (Exception ex) {
			warn(path + ": " + ex);
		} finally {
			// Runs in every case, so each request's connections close.
			client.getConnectionManager().shutdown();
		}
		// Parsed and posted even on failure, with body null, so listeners hear of every request.
		ResponseParser.parse(body, e);
		EventDispatcher.getInstance().post(e);
		return e;
	}

	/**
	 * The same request on a thread of its own.
	 */
	static void send(final int action, final String path, final String... params) {
		Thread t = new Thread() {
			@Override
			public void run() {
				request(action, path, params);
			}
		};
		// A daemon thread, so an unanswered request does not keep the process alive.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Tells the server that the user did this step of the offer; the answer comes back as event 2.
	 */
	static void record(String offerId, String event) {
		// The caller does not wait for the answer.
		send(2, "/offer/check", "offer_id", offerId, "event", event);
	}

	/**
	 * Asks for the offers of a page ("offers"); they come back as event 1.
	 */
	static void track(String page) {
		// No extra parameters. The page name is the path.
		send(1, "/" + page);
	}

	static void warn(String msg) {
		Log.w("WiOffer", msg);
	}
}
