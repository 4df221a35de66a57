package com.wiyun.offer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class InitReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context arg0, Intent arg1) {
		// Any broadcast this receiver gets triggers SDK initialization.
		WiOffer.initialize();
	}
}
