/*
 * Opens a companion utility app if it is installed, or its store page if not, and reports which of
 * the two happened. The first launch takes the package and store URL from the caller. The second
 * one closes the sensor connection, picks the app from the product type parsed from the device
 * name, and passes the serialized connection parameters to it. Both treat a null launch intent as
 * "not installed" by throwing NameNotFoundException and catching it in the same method.
 */
package com.ralrevio.connector.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ProductType;

public class WahooUtilityLauncher {

	private static final Logger L = new Logger(WahooUtilityLauncher.class);

	/**
	 * The two outcomes of a launch, so callers can tell whether the app or its store page was
	 * shown.
	 */
	public enum WahooUtilityLaunchResult {

		GOOGLE_PLAY_OPENED,

		WAHOO_UTILITY_OPENED;

	}

	private static final String WAHOO_UTILITY_PACKAGE_NAME = "com.ralrevio.utility";

	private static final String WAHOO_UTILITY_URL = 
			"https://play.google.com/store/apps/details?id=com.ralrevio.utility";

	// ============================================================================================

	public static final WahooUtilityLaunchResult launch(Context context, String packageName, String googlePlayUrl) {
		L.i("launch");
		final PackageManager manager = context.getPackageManager();
		WahooUtilityLaunchResult result;

		try {
			Intent intent = manager.getLaunchIntentForPackage(packageName);
			// A null intent is turned into NameNotFoundException so that the not-installed path
			// runs in the catch block.
			if (intent == null) {
				throw new PackageManager.NameNotFoundException();
			}

			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			context.startActivity(intent);

			L.i("launch Wahoo utility installed. Opening");
			result = WahooUtilityLaunchResult.WAHOO_UTILITY_OPENED;
		} catch (PackageManager.NameNotFoundException e) {
			L.i("launch Wahoo utility not installed. Go to Google Play");
			// The store URL is opened with ACTION_VIEW, leaving the choice of handler to the
			// system.
			final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse(googlePlayUrl));
			context.startActivity(browserIntent);
			result = WahooUtilityLaunchResult.GOOGLE_PLAY_OPENED;
		}

		return result;
	}

	// ============================================================================================

	private static final String ECHO_UTILITY_PACKAGE_NAME = "com.melvera.echoutility";

	private static final String ECHO_UTILITY_URL = 
			"https://play.google.com/store/apps/details?id=com.melvera.echoutility";

	public static final WahooUtilityLaunchResult launch(Context context, 
			SensorConnection sensorConnection) {
		L.i("launch", sensorConnection);

		// The connection is closed before either app or store page is opened, whichever path
		// follows.
		sensorConnection.disconnect();

		String packageName;
		String googlePlayUrl;

		final ProductType productType = ProductType.fromName(sensorConnection.getDeviceName());

		// Only the two named product types map to the alternate package; every other type,
		// including unrecognized names, uses the default package.
		switch (productType) {
		case MAGELLAN_ECHO:
		case MAGELLAN_BOISE:
			packageName = ECHO_UTILITY_PACKAGE_NAME;
			googlePlayUrl = ECHO_UTILITY_URL;
			break;
		default:
			packageName = WAHOO_UTILITY_PACKAGE_NAME;
			googlePlayUrl = WAHOO_UTILITY_URL;
			break;
		}

		final PackageManager manager = context.getPackageManager();
		WahooUtilityLaunchResult result;

		try {
			Intent intent = manager.getLaunchIntentForPackage(packageName);
			if (intent == null) {
				throw new PackageManager.NameNotFoundException();
			}

			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// The receiving app gets the serialized parameters under the "connectionParams" extra;
			// the store path passes nothing.
			intent.putExtra("connectionParams", sensorConnection.getConnectionParams().serialize());
			context.startActivity(intent);

			L.i("launch Wahoo utility installed. Opening");
			result = WahooUtilityLaunchResult.WAHOO_UTILITY_OPENED;
		} catch (PackageManager.NameNotFoundException e) {
			L.i("launch Wahoo utility not installed. Go to Google Play");
			final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse(googlePlayUrl));
			context.startActivity(browserIntent);
			result = WahooUtilityLaunchResult.GOOGLE_PLAY_OPENED;
		}

		return result;
	}

}
