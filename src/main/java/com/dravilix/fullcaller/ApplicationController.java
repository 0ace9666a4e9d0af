package com.dravilix.fullcaller;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The app's Application; the screens reach the analytics tracker through it.
 */
public class ApplicationController extends Application {
	private static final String PROPERTY_ID = "UA-XXXXX-Y";

	private Tracker mTracker;

	/**
	 * The tracker is made on first use and shared by every screen.
	 */
	public synchronized Tracker getTracker() {
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID);
		}
		return mTracker;
	}
}
