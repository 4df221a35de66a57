// Stand-in for the ad service of com.mt.airad (not the real service): a plain HTTP server on loopback
// port 18083. It decodes a request (s, m, r, act, h, b; h and b in UrlCodec's URL-safe Base64), answers
// an ad request (act 2) with an ad built from the banner page and skin images it was given, serves that
// page and those images, and counts the impressions (1005 load, 1006 show, 1007 click) it receives.
package com.mt.airad.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

public class AdServer implements HttpHandler {
	public static final int PORT = 18083;
	public static final String BASE = "http://127.0.0.1:" + PORT + "/";
	// the version of the skin this server hands out
	static final String SKIN_VERSION = "1";

	private static AdServer running = null;

	private final String page;
	private final Map<String, byte[]> skins;
	private final Map<String, Integer> impressions = new HashMap<String, Integer>();
	private int ads = 0;

	public AdServer(String page, Map<String, byte[]> skins) {
		this.page = page;
		this.skins = skins;
	}

	/** Starts (once) the server with a plain banner page and one solid colour per skin image. */
	public static synchronized AdServer start() {
		if (running == null) {
			try {
				Map<String, byte[]> skins = new LinkedHashMap<String, byte[]>();
				skins.put("close", png(0xFF0000));
				skins.put("banner_bg", png(0x2040C0));
				skins.put("banner_fg", png(0xFFFFFF));
				skins.put("ad_conner", png(0xFFC000));
				AdServer server = new AdServer("<html><body style=\"background:#2040c0;color:#fff\">Snow ad "
						+ "<a href=\"js-frame:click:" + java.net.URLEncoder.encode(BASE + "page/click", "UTF-8")
						+ ":1\">more</a></body></html>", skins);
				HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
				http.createContext("/", server);
				http.start();
				running = server;
			} catch (IOException e) {
				throw new IllegalStateException("ad server stand-in", e);
			}
		}
		return running;
	}

	private static byte[] png(int rgb) throws IOException {
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 16; x++) {
			for (int y = 0; y < 16; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The number of impressions of this code received so far. */
	public synchronized int impressions(int code) {
		Integer n = impressions.get(String.valueOf(code));
		return n == null ? 0 : n;
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.startsWith("/skin/") && skins.containsKey(path.substring(6))) {
				reply(ex, "image/png", skins.get(path.substring(6)));
			} else if (path.startsWith("/page/")) {
				reply(ex, "text/html", page.getBytes("UTF-8"));
			} else if (ex.getRequestURI().getRawQuery() != null) {
				reply(ex, "application/json", answer(params(ex.getRequestURI().getRawQuery())).getBytes("UTF-8"));
			} else {
				ex.sendResponseHeaders(404, -1);
			}
		} catch (JSONException e) {
			ex.sendResponseHeaders(500, -1);
		}
		ex.close();
	}

	private String answer(Map<String, String> request) throws JSONException {
		JSONObject json = new JSONObject();
		Map<String, String> header = params(decode(request.get("h")));
		String act = request.get("act");
		if ("2".equals(act) && header.get("aid") != null) {
			Map<String, String> body = params(decode(request.get("b")));
			synchronized (this) {
				ads++;
			}
			String name = header.get("aid") + "-" + ads;
			json.put("code", 2000).put("name", name).put("url", BASE + "page/" + name);
			if (!SKIN_VERSION.equals(body.get("fv"))) {
				JSONObject skin = new JSONObject();
				for (String file : skins.keySet()) {
					skin.put(file, file);
				}
				json.put("fv", SKIN_VERSION).put("skin", skin).put("base", BASE + "skin/");
			}
		} else if ("3".equals(request.get("s")) && "3".equals(header.get(act)) && request.get("b") != null) {
			synchronized (this) {
				Integer n = impressions.get(act);
				impressions.put(act, n == null ? 1 : n + 1);
			}
			json.put("code", 2000);
		} else {
			json.put("code", 2001);
		}
		return json.toString();
	}

	private static String decode(String code) {
		return code == null ? "" : new String(Base64.getUrlDecoder().decode(code), java.nio.charset.StandardCharsets.UTF_8);
	}

	private static Map<String, String> params(String query) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return map;
	}

	private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
