/*
 * Drives the app through AppHost against a StandInDevice that is powered on before launch, using
 * the connect helpers of EchoConnectionTest and BoiseTest. It checks the FAQ row of both menus,
 * leaving each menu with back, and the API log files kept and written around the service's life.
 */
package com.melvera.echoutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.melvera.utility.util.ApiLogHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.StandInDevice;

/** The FAQ page of both menus, the background API log, leaving the menus. */
@RunWith(RobolectricTestRunner.class)
public class PagesLogAndExitTest {

	private AppHost host;

	@After
	public void tearDown() {
		// host is null when the log test has already shut down its own host, or when a test failed
		// before starting one.
		if (host != null) host.shutdown();
	}

	private MainActivity start(StandInDevice device) {
		// The device is turned on before the host exists, so it is already running when the app
		// launches.
		device.powerOn();
		host = new AppHost();
		return host.launch();
	}

	/**
	 * Clicks a row by its index (2 on the display menu, 5 on the full one) and returns the URL
	 * that the next screen's WebView last loaded.
	 */
	private static String faqUrl(AppHost host, ListView rows, int row, Class<? extends android.app.Activity> screen) {
		EchoConnectionTest.rowTexts(rows);
		shadowOf(rows).performItemClick(row);
		WebView web = host.follow(screen).findViewById(R.id.faq_web);
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void theFaqRowOfTheDisplayMenuLoadsItsPage() {
		StandInDevice echo = new StandInDevice(StandInDevice.Kind.ECHO);
		MainActivity main = start(echo);
		FunctionsActivity2 menu = EchoConnectionTest.connectEcho(host, main, echo);
		assertEquals("https://vendor.example/start/echo", faqUrl(host, menu.findViewById(R.id.listFunction), 2, FunctionItemActivity2.class));
	}

	@Test
	public void theFaqRowOfTheFullMenuLoadsItsPage() {
		StandInDevice boise = new StandInDevice(StandInDevice.Kind.BOISE);
		MainActivity main = start(boise);
		FunctionsActivity menu = BoiseTest.connectBoise(host, main, boise);
		assertEquals("https://support.example/start/echo", faqUrl(host, menu.findViewById(R.id.listFunction), 5, FunctionItemActivity.class));
	}

	@Test
	public void whileTheServiceRunsTheApiLogIsKeptAndWrittenWhenItStops() throws Exception {
		File folder = Environment.getExternalStoragePublicDirectory("RalreVio");
		folder.mkdirs();
		for (int i = 1; i <= 5; i++) {
			assertTrue(new File(folder, "RalreVio.2026010" + i + ".120000.csv").createNewFile());
		}
		host = new AppHost(); // starts the log: only the newest three old files are kept
		assertEquals(3, ApiLogHelper.getAllLogFiles().length);
		// The names sort by i, so the files for 1 and 2 are the two that get dropped.
		assertFalse(new File(folder, "RalreVio.20260101.120000.csv").exists());

		host.launch();
		host.shutdown(); // the service ends and writes its log
		host = null;

		File[] files = ApiLogHelper.getAllLogFiles();
		// Four files means the three kept plus the one written at shutdown; the last entry is
		// taken as the new one.
		assertEquals(4, files.length);
		String log = new String(Files.readAllBytes(files[3].toPath()));
		assertTrue(log, log.contains("\"MainService\","));
		// Each line is quoted fields: a time with milliseconds, one digit, a non-empty field, then
		// the rest.
		assertTrue(log, log.split("\n")[0].matches("\"\\d\\d:\\d\\d:\\d\\d:\\d{3}\",\"\\d\",\"[^\"]+\",\".*\""));
	}

	@Test
	public void backOnTheFullMenuDropsTheConnectionAndReturnsToANewMainPage() {
		StandInDevice boise = new StandInDevice(StandInDevice.Kind.BOISE);
		MainActivity main = start(boise);
		FunctionsActivity menu = BoiseTest.connectBoise(host, main, boise);

		menu.onBackPressed();
		// Idles until the device no longer reports a connection, within 12000; the assertions
		// after this rely on it.
		host.idleUntil(12000, () -> !boise.isConnected());

		assertTrue(menu.isFinishing());
		// Back on this menu gives a new MainActivity rather than the one the test launched.
		assertNotSame(main, host.follow(MainActivity.class));
	}

	@Test
	public void backOnTheDisplayMenuDropsTheConnectionAndReturnsToTheMainPage() {
		StandInDevice echo = new StandInDevice(StandInDevice.Kind.ECHO);
		MainActivity main = start(echo);
		FunctionsActivity2 menu = EchoConnectionTest.connectEcho(host, main, echo);
		int started = host.requested.size();

		menu.onBackPressed();
		host.idleUntil(12000, () -> !echo.isConnected());

		assertTrue(menu.isFinishing());
		// Back on this menu starts no activity; it returns to the existing main page, whose
		// connecting and loading views must then be reset.
		assertEquals(started, host.requested.size());
		host.returnTo(main);
		assertEquals(View.GONE, main.findViewById(R.id.pageConnecting).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.ConfigLoading).getVisibility());
		for (int item : new int[] { R.id.itemEchoDevice, R.id.HR_CONN, R.id.Get_Started }) {
			assertEquals(View.VISIBLE, main.findViewById(item).getVisibility());
		}
		assertNotSame(menu, EchoConnectionTest.connectEcho(host, main, echo));
	}
}
