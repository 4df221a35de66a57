package com.wiyun.offer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InitReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any broadcast this receiver gets triggers SDK initialization; a process started for the
		// broadcast gets the receiver's context, which the other receivers' work needs.
		if (WiOffer.getContext() == null) {
			WiOffer.initContext(context.getApplicationContext());
		}
		WiOffer.initialize();
	}
}
