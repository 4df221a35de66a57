/*
 * Writes ad messages to the Android log under one tag. toast can also show the message on screen,
 * but only after init has stored a context.
 */
package com.mt.airad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

class AdLog {
	private static final String TAG = "AdLog";
	private static Context appContext = null;

	protected static void init(Context context) {
		appContext = context;
	}

	protected static void toast(final String message) {
		Log.i(TAG, message);
		if (appContext != null) {
			// Posting to the main looper lets toast be called from any thread. Before init, only
			// the log line is written.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	protected static void debug(String message) {
		Log.d(TAG, message);
	}

	protected static void error(String message, Throwable e) {
		Log.e(TAG, message, e);
	}
}
