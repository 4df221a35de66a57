package com.mt.airad;

import android.content.Context;
import android.util.DisplayMetrics;

// the body of an ad request (action 2): the skin version held and the screen
class SdkDataCollector extends RequestParams {
	private final Context ctx;

	protected SdkDataCollector(Context ctx) {
		this.ctx = ctx;
	}

	protected void collect() {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		put("fv", AdImageCache.getInstance().getVersion());
		// These are pixels of the display metrics, e.g. sw=720 and sh=1280 on a portrait phone.
		put("sw", String.valueOf(dm.widthPixels));
		put("sh", String.valueOf(dm.heightPixels));
	}
}
