/*
 * Applies a MessageService status broadcast to the activity: records that the server replied, then
 * updates the connection status and the status text from two extras.
 */
package com.evberel.ignoto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evberel.ignoto.service.MessageService;

class StatusReceiver extends BroadcastReceiver {
	final MainActivity activity;
	StatusReceiver(MainActivity act) {
		activity = act;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Called first on every status broadcast, before either extra is read.
		activity.serverReply();
		activity.updateConnectionStatus(intent.getStringExtra(MessageService.EXTRA_STATUS));
		activity.updateStatusText(intent.getStringExtra(MessageService.EXTRA_STATUS_TEXT));
	}
}
