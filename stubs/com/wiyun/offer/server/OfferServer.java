/*
 * Stand-in for the offer wall's server, not the real service: a plain HTTP server on loopback port
 * 18081 for the tests and the start command. It serves the offers it was given, its settings, the
 * offer page, the answers to offer events (/offer/check), the files that lie beside the offers it
 * was given (/files/NAME: an offer's icon or APK), and a coin balance per device (the SDK's
 * device_uuid) that starts at 0 and changes only by spend requests and by a test's own award():
 * it is billing, so an award request from the app is refused.
 */
package com.wiyun.offer.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class OfferServer implements HttpHandler {
	public static final int PORT = 18081;
	private static OfferServer instance;

	private final JSONArray offers = new JSONArray();
	private final Map<String, Integer> coins = new HashMap<String, Integer>();
	private File files;

	// The page asks the SDK's "wioffer" bridge for the offers and lists them; a tap takes one up.
	private static final String PAGE = "<html><head><meta name=\"viewport\" content=\"width=device-width\"><script>\n"
			+ "function wioffer_response(cb, status, data) {\n"
			+ "  if (cb != 'offers') return;\n"
			+ "  var list = document.getElementById('offers'); list.innerHTML = '';\n"
			+ "  data.forEach(function(o) {\n"
			+ "    var a = document.createElement('a'); a.href = '#';\n"
			+ "    a.textContent = o.name + ' (+' + o.bonus + ')' + (o.complete ? ' \\u2713' : '');\n"
			+ "    a.onclick = function() { wioffer.click_offer(o.uuid, o.name, o.url, o.type, o.complete_event, o.bonus, o.package_name); return false; };\n"
			+ "    var p = document.createElement('p'); p.appendChild(a); list.appendChild(p);\n"
			+ "  });\n"
			+ "}\n"
			+ "</script></head><body onload=\"wioffer.offers()\"><div id=\"offers\">...</div></body></html>";

	/** A test's own award of coins to a device. */
	public synchronized void award(String device, int count) {
		coins.put(device, (coins.containsKey(device) ? coins.get(device) : 0) + count);
	}

	/**
	 * Starts the server once; later calls return the running one.
	 */
	public static synchronized OfferServer start() throws IOException {
		if (instance == null) {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
			instance = new OfferServer();
			server.createContext("/", instance);
			server.start();
		}
		return instance;
	}

	/**
	 * Adds the offers of a JSON file (an array of offer objects) to those served, but for those it
	 * serves already.
	 */
	public synchronized OfferServer give(File offersFile) throws IOException, JSONException {
		JSONArray a = new JSONArray(new String(Files.readAllBytes(offersFile.toPath()), "UTF-8"));
		files = offersFile.getAbsoluteFile().getParentFile();
		for (int i = 0; i < a.length(); i++) {
			if (!find(a.getJSONObject(i).optString("uuid"))) {
				offers.put(a.getJSONObject(i));
			}
		}
		return this;
	}

	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), p);
		parse(read(ex.getRequestBody()), p);
		String path = ex.getRequestURI().getPath();
		int status = 200;
		String type = "application/json";
		String body;
		if (path.startsWith("/files/") && files != null) {
			File f = new File(files, path.substring(7));
			if (f.isFile() && f.getParentFile().equals(files)) {
				send(ex, 200, f.getName().endsWith(".png") ? "image/png" : "application/vnd.android.package-archive",
						Files.readAllBytes(f.toPath()));
				return;
			}
		}
		synchronized (this) {
			if (path.equals("/offer/settings")) {
				body = "{\"title\":\"Free coins\",\"points_name\":\"coins\",\"coins_visible\":true}";
			} else if (path.equals("/offers")) {
				body = offers.toString();
			} else if (path.equals("/offer/page")) {
				type = "text/html";
				body = PAGE;
			} else if (path.equals("/offer/check")) {
				// a known offer's step is taken; its registration is answered "register"
				String ok = "register".equals(p.get("event")) ? "register" : "ok";
				body = "{\"status\":\"" + (find(p.get("offer_id")) ? ok : "invalid") + "\"}";
			} else if (path.startsWith("/coins/") && p.get("device_uuid") != null) {
				String device = p.get("device_uuid");
				int have = coins.containsKey(device) ? coins.get(device) : 0;
				int count = p.get("count") == null ? 0 : Integer.parseInt(p.get("count"));
				if (path.equals("/coins/spend") && count > 0 && count <= have) {
					have -= count;
				} else if (!path.equals("/coins/balance")) {
					status = 403;
				}
				coins.put(device, have);
				body = status == 200 ? "{\"coins\":" + have + "}" : "{\"msg\":\"not enough coins\",\"coins\":" + have + "}";
			} else {
				status = 404;
				body = "{\"msg\":\"not found\"}";
			}
		}
		send(ex, status, type + "; charset=utf-8", body.getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private boolean find(String offerId) {
		for (int i = 0; i < offers.length(); i++) {
			if (offers.optJSONObject(i).optString("uuid").equals(offerId)) {
				return true;
			}
		}
		return false;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) != -1; ) {
			buf.write(b, 0, n);
		}
		return buf.toString("UTF-8");
	}

	private static void parse(String form, Map<String, String> into) throws IOException {
		if (form != null && form.length() > 0) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
	}
}
