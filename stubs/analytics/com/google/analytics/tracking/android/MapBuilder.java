/*
 * Stand-in for the analytics SDK's MapBuilder, which no registry serves. It has only the members
 * that com.ralrevio.connector.util.log.GoogleAnalytics calls: an event's fields as a map.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> mMap = new HashMap<String, String>();

	/**
	 * Uses plain keys and no hit type, unlike the field keys of the SDK's MapBuilder.
	 */
	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder();
		builder.mMap.put("category", category);
		builder.mMap.put("action", action);
		builder.mMap.put("label", label);
		builder.mMap.put("value", value == null ? null : value.toString());
		return builder;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mMap);
	}
}
