package com.mt.airad;

import android.content.Context;
import android.os.Build;

// the body of a start request (action 1): the device
class StartParams extends RequestParams {
	/**
	 * The no-argument base constructor runs, so unlike an ad request this adds no aid or pkg.
	 */
	protected StartParams(Context ctx) {
	}

	protected void collect() {
		put("os", Build.VERSION.RELEASE);
		put("dm", Build.MODEL);
	}
}
