// Stand-in for Google Analytics' Tracker: it logs each hit and sends nothing anywhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private final String mTrackingId;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void send(Map<String, String> hit) {
		Log.d("Tracker", mTrackingId + " " + hit);
	}
}
