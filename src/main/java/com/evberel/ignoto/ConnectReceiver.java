/*
 * Turns an incoming broadcast into a local ACTION_CONNECT request for MessageService, but only
 * while the app is in the foreground and the screen is on.
 */
package com.evberel.ignoto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evberel.ignoto.service.MessageService;

class ConnectReceiver extends BroadcastReceiver {
	final MainActivity activity;
	ConnectReceiver(MainActivity act) {
		activity = act;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		// Both checks must pass; otherwise the broadcast is ignored and no reconnect is requested.
		if(activity.mPrefs.isForeground() && activity.mUtils.isScreenOn()){
			Intent reconnect = new Intent(MessageService.ACTION_CONNECT);
			activity.mBroadcastManager.sendBroadcast(reconnect);
		}
	}
}
