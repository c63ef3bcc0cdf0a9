/*
 * Runs on the UI thread to reload every message into the chat adapter, then raises a message
 * notification when the intent asks for one.
 */
package com.evberel.ignoto;

import android.content.Intent;

import com.evberel.ignoto.service.MessageService;

class ChatUpdateRunnable implements Runnable {
	final ChatUpdateReceiver receiver;
	final Intent intent;
	ChatUpdateRunnable(ChatUpdateReceiver rec, Intent intent) {
		this.receiver = rec;
		this.intent = intent;
	}
	@Override
	public void run() {
		receiver.activity.mChatCursorAdapter.changeCursor(receiver.activity.mChatDb.allMessages());
		receiver.activity.mChatCursorAdapter.notifyDataSetChanged();
		// A missing EXTRA_NOTIFY extra counts as false.
		boolean notify = intent.getBooleanExtra(MessageService.EXTRA_NOTIFY, false);
		if(notify)
			receiver.activity.mUtils.messageNotification();
		// Called on every update, after the optional messageNotification call.
		receiver.activity.mUtils.dismissNotification();
	}
}
