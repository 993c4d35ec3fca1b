/*
 * Reports connector events to Google Analytics as events in the fixed category "api". Each public
 * method turns its arguments into an action name, a label and an optional numeric value, then
 * passes them to send. send drops the event when the DISABLE_GOOGLE_ANALYTICS feature is enabled.
 * Otherwise it adds "-dev" to the action when the app is debuggable. The debuggable check is
 * cached in static state after its first use.
 */
package com.ralrevio.connector.util.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.util.Features;

public abstract class GoogleAnalytics {

	private static final String EVENT_CATEGORY = "api";

	private static final String DEV_SUFFIX = "-dev";

	private static Logger L = new Logger(GoogleAnalytics.class);

	/**
	 * Null until isDebug first runs; after that, the answer from the first context is reused for
	 * every later call.
	 */
	private static Boolean sIsDebug = null;

	private static boolean isDebug(Context context) {
		if (sIsDebug == null)
			sIsDebug = ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		return sIsDebug;
	}

	/**
	 * Shared path for all reports. value may be null, which sends the event with no numeric value.
	 */
	private static void send(Context context, String action, String label, Long value) {
		if ( Features.isEnabled( Features.Type.DISABLE_GOOGLE_ANALYTICS)  ) {
			L.v("send disabled", action, label);
			return;
		}

		L.v("send enabled", action, label);
		// Example: "btConnected" in a debuggable build becomes "btConnected-dev", so debug and
		// release events fall under different actions.
		final String acion = action + (isDebug(context) ? DEV_SUFFIX : "");
		
		EasyTracker.getInstance(context).send(MapBuilder.createEvent(EVENT_CATEGORY, acion, label, value).build());


		L.v("send enabled PPPP", acion, label);
	}

	/**
	 * Builds a label such as "Foo.bar: 1 x" from class Foo, function "bar" and objects 1 and "x".
	 * The same label is also written to the local error log.
	 */
	public static void error(Context context, Class<?> clazz, String function, Object... objects) {
		StringBuilder sb = new StringBuilder();
		sb.append(clazz.getSimpleName()).append(".");
		sb.append(function).append(": ");
		for (Object o : objects)
			sb.append(o).append(" ");
		// trim removes the space left after the last object. With no objects, the label ends in
		// "Foo.bar:".
		final String label = sb.toString().trim();
		send(context, "error", label, null);
		L.e("error", clazz.getSimpleName(), label);
	}

	public static void discoveredDevice(Context context, ProductType productType) {
		send(context, "discoveredDevice", productType.name(), null);
	}

	public static void btConnected(Context context, ProductType productType) {
		send(context, "btConnected", productType.name(), null);
	}

	public static void btConnectionStateTimes(Context context, String label, Long value) {
		send(context, "btConnectionStateTimes", label, value);
	}
	
	public static void deviceError(Context context, ProductType productType, HardwareConnectorEnums.SensorConnectionError sensorConnectionError) {
		// The label is the enum's string form followed by the product type in parentheses, for
		// example "ERR (TYPE)".
		send(context, "deviceError", sensorConnectionError + " ("+productType+")", null);
	}
	
	public static void firmwareUpgradeResult(Context context, ProductType productType, FirmwareUpgrade.FirmwareUpgradeResult result) {
		send(context, "firmwareUpgradeResult", result + " ("+productType+")", null);
	}
	
	public static void firmwareUpgradeTime(Context context, ProductType productType, long time) {
		// The duration goes out as the event value, with the product name as the label.
		send(context, "firmwareUpgradeTime", productType.name(), time);
	}
	
	public static void spindownComplete(Context context, ProductType productType, long time) {
		send(context, "spindownComplete", productType.name(), time);
	}
	
	public static void rflktLoadResult(Context context, ProductType productType, Rflkt.LoadConfigResult result) {
		send(context, "rflktLoadResult", result + " ("+productType+")", null);
	}
}
