/*
 * Stand-in for the analytics SDK's EasyTracker, which no registry serves. It has only the members
 * that com.ralrevio.connector.util.log.GoogleAnalytics calls. An analytics service is not rebuilt
 * here: nothing leaves the phone, and the events are kept in memory in the order they were sent.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EasyTracker {

	private static EasyTracker sInstance;

	private final List<Map<String, String>> mSent = new ArrayList<Map<String, String>>();

	/**
	 * The context is ignored here; the SDK's EasyTracker reads its settings through it.
	 */
	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null)
			sInstance = new EasyTracker();
		return sInstance;
	}

	public synchronized void send(Map<String, String> params) {
		mSent.add(params);
	}
}
