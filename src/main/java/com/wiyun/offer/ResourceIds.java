package com.wiyun.offer;

import android.content.Context;

/**
 * Looks up the host app's resources by name, as the SDK has no R of its own.
 */
class ResourceIds {
	static int getViewId(String name) {
		return getId(name, "id");
	}

	static int getDrawableId(String name) {
		return getId(name, "drawable");
	}

	static int getId(String name, String type) {
		Context c = WiOffer.getContext();
		// Returns 0 when the host app has no resource of that name and type.
		return c.getResources().getIdentifier(name, type, c.getPackageName());
	}
}
