/*
 * Makes the Enter key act like the send button by clicking it on key-down.
 */
package com.evberel.ignoto;

import android.view.KeyEvent;
import android.view.View;

class EnterKeyListener implements View.OnKeyListener {
	final MainActivity activity;
	EnterKeyListener(MainActivity act) {
		activity = act;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only ACTION_DOWN is handled, so one press sends once; other keys return false and reach
		// the view.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
			activity.mSendButton.performClick();
			return true;
		}
		return false;
	}
}
