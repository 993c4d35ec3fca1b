/*
 * Launches the app with a heart-rate belt device in range and opens the monitor from the main
 * page's heart-rate item. The first test checks that the shown rate follows the belt, including a
 * rate sent in two bytes, and that leaving with Back drops the belt and ends heart-rate mode, so
 * the next search connects an ECHO device instead. The second test checks that in heart-rate mode
 * a device of another kind is not connected and the rate stays "--".
 */
package com.melvera.echoutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInDevice;

/** The heart-rate monitor: the main page's heart-rate item connects the belt and shows its rate. */
@RunWith(RobolectricTestRunner.class)
public class HeartRateTest {

	private AppHost host;
	private StandInDevice belt;
	private MainActivity main;

	@Before
	public void setUp() {
		belt = new StandInDevice(StandInDevice.Kind.HEART_RATE_BELT).powerOn();
		host = new AppHost();
		main = host.launch();
	}

	@After
	public void tearDown() {
		host.shutdown();
	}

	@Test
	public void theBeltsRateIsShownEachSecondUntilBackDropsTheBeltAndLeavesHeartRateMode() {
		main.findViewById(R.id.HR_CONN).performClick();
		HRMonitor monitor = host.follow(HRMonitor.class);
		TextView rate = monitor.findViewById(R.id.HRNum);

		// The belt has to connect before the first rate of 72 can show.
		host.idleUntil(10000, () -> belt.isConnected());
		host.idleUntil(5000, () -> rate.getText().toString().equals("72"));

		// the rate is followed as it changes, also when the belt sends it in two bytes
		belt.heartRateBpm = 95;
		belt.heartRateTwoBytes = true;
		// 2500 ms of looper time covers more than two of the belt's one-second reports.
		host.idle(2500);
		assertEquals("95", rate.getText().toString());

		monitor.onBackPressed();
		host.idle(1000);
		assertTrue(monitor.isFinishing());
		// Back both closes the monitor and disconnects the belt.
		assertFalse(belt.isConnected());

		// out of heart-rate mode: the main page's search connects the display, not the belt
		StandInDevice echo = new StandInDevice(StandInDevice.Kind.ECHO).powerOn();
		main.findViewById(R.id.itemEchoDevice).performClick();
		// The ECHO device waiting for confirmation shows the search went to it while the belt
		// stays disconnected.
		host.idleUntil(10000, () -> echo.awaitingConfirmation);
		assertFalse(belt.isConnected());
	}

	@Test
	public void inHeartRateModeADeviceWithAnotherNameIsNotConnected() {
		belt.powerOff();
		StandInDevice echo = new StandInDevice(StandInDevice.Kind.ECHO).powerOn();
		main.findViewById(R.id.HR_CONN).performClick();
		HRMonitor monitor = host.follow(HRMonitor.class);

		// 10000 ms is enough for a search to find the ECHO device, so it not connecting is
		// meaningful.
		host.idle(10000);

		assertFalse(echo.isConnected());
		assertEquals("--", ((TextView) monitor.findViewById(R.id.HRNum)).getText().toString());
	}
}
