/*
 * Launches the app in AppHost with an Echo device already powered on, prints the main activity's
 * class name and every visible text in its window, then shuts the host down; it asserts nothing.
 */
package com.melvera.echoutility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInDevice;

/**
 * The start command (see README): launches the app in its host, Robolectric, as the launcher does
 * from the manifest, with the stand-in Echo display advertising, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		new StandInDevice(StandInDevice.Kind.ECHO).powerOn();
		AppHost host = new AppHost();
		MainActivity main = host.launch();
		System.out.println("== " + main.getClass().getSimpleName() + " ==");
		for (String text : AppHost.visibleTexts(main.getWindow().getDecorView())) {
			System.out.println(text);
		}
		host.shutdown();
	}
}
