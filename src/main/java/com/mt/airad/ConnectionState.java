package com.mt.airad;

import android.content.Context;

// the app's settings for the ad service: its app id (string "ad_app_id") and the server's address (string "ad_server")
class ConnectionState {
	private static Context appContext = null;
	private static String appId = null;
	private static String server = null;

	/**
	 * Each new AdHost calls this, and a later call replaces the context and both settings.
	 */
	protected static void init(Context context) {
		appContext = context;
		appId = setting(context, "ad_app_id");
		server = setting(context, "ad_server");
	}

	private static String setting(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		// A missing resource yields id 0, and the setting is then null.
		return id == 0 ? null : context.getString(id);
	}

	protected static String getAppId() {
		return appId;
	}

	protected static String getServer() {
		return server;
	}

	protected static Context getContext() {
		return appContext;
	}
}
