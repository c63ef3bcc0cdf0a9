/*
 * Keeps one analytics Tracker per application, built on the first getTracker call; the method is
 * synchronized so concurrent first calls create it only once.
 */
package com.evberel.ignoto;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class IgnotoApp extends Application {

	private final static String TRACKING_ID = "YOUR_TRACKING_ID";
	private Tracker mTracker;

	public synchronized Tracker getTracker() {
		if (mTracker == null)
			mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
		return mTracker;
	}
}
