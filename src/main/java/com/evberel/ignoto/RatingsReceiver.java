/*
 * Reads left and right ratings sent as strings in a MessageService broadcast and passes them to
 * the activity as floats.
 */
package com.evberel.ignoto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evberel.ignoto.service.MessageService;

class RatingsReceiver extends BroadcastReceiver {
	final MainActivity activity;
	RatingsReceiver(MainActivity act) {
		activity = act;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Text such as "4.5" becomes 4.5f; non-numeric text throws NumberFormatException and a
		// missing extra throws NullPointerException.
		Float leftRating = Float.valueOf(intent.getStringExtra(MessageService.EXTRA_RATING_LEFT));
		Float rightRating = Float.valueOf(intent.getStringExtra(MessageService.EXTRA_RATING_RIGHT));
		activity.updateRatings(leftRating, rightRating);
	}
}
