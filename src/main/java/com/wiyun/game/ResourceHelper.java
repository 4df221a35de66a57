/*
 * Looks up resource ids by name in the package of WiGame's context, so WiGame.init must run before
 * any of these calls.
 */
package com.wiyun.game;

import android.content.Context;

/**
 * The app's resources looked up by name.
 */
class ResourceHelper {
	private static int getIdentifier(String name, String type) {
		Context context = WiGame.getContext();
		// getIdentifier returns 0 when no resource of that name and type exists.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	static int getStringId(String name) {
		return getIdentifier(name, "string");
	}

	static String getString(String name) {
		return WiGame.getContext().getString(getStringId(name));
	}

	static int getId(String name) {
		return getIdentifier(name, "id");
	}

	static int getLayout(String name) {
		return getIdentifier(name, "layout");
	}

	static int getDrawable(String name) {
		return getIdentifier(name, "drawable");
	}
}
