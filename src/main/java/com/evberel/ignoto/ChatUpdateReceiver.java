/*
 * Forwards each chat-update broadcast to the UI thread, handing the intent to a ChatUpdateRunnable
 * that refreshes the activity's chat list.
 */
package com.evberel.ignoto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChatUpdateReceiver extends BroadcastReceiver {
	final MainActivity activity;
	ChatUpdateReceiver(MainActivity act) {
		activity = act;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent travels with the runnable so it can read the notify flag later on the UI
		// thread.
		activity.runOnUiThread(new ChatUpdateRunnable(this, intent));
	}
}
