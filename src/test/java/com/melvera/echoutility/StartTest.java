/*
 * Launches MainActivity in a fresh AppHost for each test and checks its first state. The three
 * entry rows must be shown and the connecting and loading views hidden. Bluetooth enabling is
 * requested only while the adapter is off, and the getting-started button opens its web page.
 */
package com.melvera.echoutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts on its main page; the getting-started page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private AppHost host;

	@Before
	public void setUp() {
		// A new host for each test, so no activity or service carries over from one test to the
		// next.
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.shutdown();
	}

	@Test
	public void startsOnTheMainPageAndAsksToTurnBluetoothOn() {
		MainActivity main = host.launch();

		assertEquals(View.VISIBLE, main.findViewById(R.id.itemEchoDevice).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.HR_CONN).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.Get_Started).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.pageConnecting).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.ConfigLoading).getVisibility());
		// With the adapter left off, launch asks the system to enable Bluetooth through an
		// activity started for a result.
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
	}

	@Test
	public void withBluetoothOnItDoesNotAsk() {
		// Bluetooth is turned on before launch, so the main page finds it on and starts nothing
		// for a result.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		MainActivity main = host.launch();

		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void gettingStartedOpensItsPage() {
		MainActivity main = host.launch();

		main.findViewById(R.id.Get_Started).performClick();
		getstarted page = host.follow(getstarted.class);

		WebView web = page.findViewById(R.id.wv);
		assertEquals("https://support.example/start/echo", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, page.findViewById(R.id.GSTitle).getVisibility());
	}
}
