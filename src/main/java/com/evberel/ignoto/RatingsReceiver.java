package com.evberel.ignoto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class RatingsReceiver extends BroadcastReceiver {
	final MainActivity activity;
	RatingsReceiver(MainActivity act) {
		activity = act;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String leftStr = intent.getStringExtra("ratingLeft");
		String rightStr = intent.getStringExtra("ratingRight");
		// Ratings arrive as strings; a missing or non-numeric extra makes Float.valueOf throw
		// here.
		Float leftRating = Float.valueOf(leftStr);
		Float rightRating = Float.valueOf(rightStr);
		activity.updateRatings(leftRating, rightRating);
	}
}
