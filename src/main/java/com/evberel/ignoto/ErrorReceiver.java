/*
 * Maps the error type in a MessageService error broadcast to the matching error display on the
 * activity.
 */
package com.evberel.ignoto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evberel.ignoto.service.MessageService;

class ErrorReceiver extends BroadcastReceiver {
	final MainActivity activity;
	ErrorReceiver(MainActivity act) {
		activity = act;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String errorType = intent.getStringExtra(MessageService.EXTRA_ERROR);
		// Calling equals on the literal tolerates a missing extra; null or any other value shows
		// nothing.
		if ("network".equals(errorType))
			activity.showNetworkError();
		else if ("unsupported".equals(errorType))
			activity.showUnsupportedError();
	}
}
