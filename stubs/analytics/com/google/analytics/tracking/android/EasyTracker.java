/*
 * Stand-in for the analytics SDK's EasyTracker, which no registry serves. It has only the members
 * that com.ralrevio.connector.util.log.GoogleAnalytics calls. It reports nothing anywhere: an
 * analytics service is not rebuilt here, so send() drops the event.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Map;

public class EasyTracker {

	private static EasyTracker sInstance;

	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null)
			sInstance = new EasyTracker();
		return sInstance;
	}

	public void send(Map<String, String> params) {
	}
}
