/*
 * Sends the typed text as an ACTION_ADD_MESSAGE local broadcast carrying the body, then clears the
 * input box.
 */
package com.evberel.ignoto;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.evberel.ignoto.service.MessageService;

class SendClickListener implements View.OnClickListener {
	final MainActivity activity;
	SendClickListener(MainActivity act) {
		activity = act;
	}
	public void onClick(View v) {
		String body = activity.mEditText.getText().toString();
		// Empty input sends nothing and leaves the box as it is.
		if(body == null || body.equals(""))
			return;
		Intent broadcast = new Intent(MessageService.ACTION_ADD_MESSAGE);
		broadcast.putExtra(MessageService.EXTRA_BODY, body);
		activity.mBroadcastManager.sendBroadcast(broadcast);
		Log.d(MainActivity.TAG, "Sending new message");
		// Clearing is safe here because body already holds a copy of the text.
		activity.mEditText.getText().clear();
	}
}
