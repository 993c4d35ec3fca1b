package com.melvera.echoutility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PermissionInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.Rflkt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import standin.StandInDevice;

/**
 * Connecting to the Echo display, its menu, device info, the status line, the device clock; and the rules the configuration load rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class EchoConnectionTest {

	private AppHost host;
	private StandInDevice echo;
	private MainActivity main;
	/**
	 * Captured when the instance is created so tearDown can undo the Germany locale that the load
	 * test sets.
	 */
	private final Locale locale = Locale.getDefault();

	@Before
	public void setUp() {
		// The device must already be powered on when the app launches, because the search starts
		// as soon as a test taps the Echo entry.
		echo = new StandInDevice(StandInDevice.Kind.ECHO).powerOn();
		host = new AppHost();
		main = host.launch();
	}

	@After
	public void tearDown() {
		// Shutting the host down first stops the service and its receivers before the next test
		// builds a new host.
		host.shutdown();
		Locale.setDefault(locale);
	}

	/** From the main page to the display-only menu: search, confirm on the device, load. */
	static FunctionsActivity2 connectEcho(AppHost host, MainActivity main, StandInDevice echo) {
		// Waits for each stage in simulated time: the device asks for confirmation, then the
		// configuration arrives. The extra second lets the menu activity start before follow
		// fetches it. Each idleUntil has its own timeout, so a device that never asks or never
		// receives a configuration ends the wait instead of hanging.
		main.findViewById(R.id.itemEchoDevice).performClick();
		host.idleUntil(10000, () -> echo.awaitingConfirmation);
		echo.accept();
		host.idleUntil(15000, () -> echo.config != null);
		host.idle(1000);
		return host.follow(FunctionsActivity2.class);
	}

	static List<String> rowTexts(ListView list) {
		// A list has no child rows until it is measured and laid out. The 4000-pixel height is
		// tall enough that every row of these menus becomes a visible child.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 4000);
		return AppHost.visibleTexts(list);
	}

	@Test
	public void acceptOnTheDeviceLoadsTheLanguagesConfigurationAndOpensTheMenu() throws Exception {
		// The German locale should make the app load the configuration from R.raw.de, which is
		// compared byte for byte below.
		Locale.setDefault(Locale.GERMANY);
		// Delaying the device's answers slows the load enough that the progress bar can be seen
		// partway through.
		echo.answerDelayMs = 300;
		main.findViewById(R.id.itemEchoDevice).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.pageConnecting).getVisibility());
		host.idleUntil(10000, () -> echo.awaitingConfirmation);
		assertEquals("DefaultBluetoothDe", echo.phoneName);

		echo.accept();
		// By 600 ms after accepting, the connecting page must have given way to the loading page.
		host.idle(600);
		assertEquals(View.GONE, main.findViewById(R.id.pageConnecting).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ConfigLoading).getVisibility());
		ProgressBar progress = main.findViewById(R.id.progressBar1);
		// The progress must rise above 0 within 3 s and still be below 100, which shows the load
		// is counted out in steps and not in one jump.
		host.idleUntil(3000, () -> progress.getProgress() > 0);
		assertTrue(progress.getProgress() < 100);
		host.idleUntil(15000, () -> echo.config != null);
		host.idle(1000);

		byte[] german = DisplayConfiguration.fromRawResource(main.getResources(), R.raw.de).binaryRepresentationForVersion(3);
		// The device must hold exactly the version 3 binary form of the German configuration.
		assertArrayEquals(german, echo.config);
		FunctionsActivity2 menu = host.follow(FunctionsActivity2.class);
		// The display-only menu has three rows, in this order.
		assertEquals(List.of("Device info", "Display", "FAQ"), rowTexts(menu.findViewById(R.id.listFunction)));

		// the link's test-bed receiver takes broadcasts only from apps signed like this one
		ShadowApplication.Wrapper testBed = shadowOf(host.app).getRegisteredReceivers().stream()
				.filter(w -> w.intentFilter.hasAction("BTLE_TEST_BLOCK_DEVICE_PACKETS")).findFirst().get();
		// Signature protection limits the broadcast permission to apps signed with the same key.
		assertEquals(PermissionInfo.PROTECTION_SIGNATURE,
				host.app.getPackageManager().getPermissionInfo(testBed.broadcastPermission, 0).getProtection());
	}

	@Test
	public void rejectOnTheDeviceHidesThePagesAndDropsTheConnection() {
		main.findViewById(R.id.itemEchoDevice).performClick();
		host.idleUntil(10000, () -> echo.awaitingConfirmation);

		echo.reject();
		// Rejecting must end the link within 12 s.
		host.idleUntil(12000, () -> !echo.isConnected());

		assertEquals(View.GONE, main.findViewById(R.id.pageConnecting).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.ConfigLoading).getVisibility());
		assertNull(echo.config);
		// No activity or intent is requested after a rejection, so the menu never opens.
		assertTrue(host.requested.isEmpty());
	}

	@Test
	public void withNoDeviceTheSearchTimesOutAfter120Polls() {
		// With the device off the search never finds it and has to time out.
		echo.powerOff();
		main.findViewById(R.id.itemEchoDevice).performClick();

		// 120 polls must take more than 55 s but less than 65 s, so the dialog is absent at the
		// first check and showing at the second.
		host.idle(55000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		host.idle(10000);

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.ID_TEXT_DISCON_TIMEOUT_Title), shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void aSearchAfterALoadedOneAlsoWaits120PollsBeforeTimingOut() {
		FunctionsActivity2 menu = connectEcho(host, main, echo);
		// Going back from the menu drops the link. The device is then powered off so that the
		// second search finds nothing.
		menu.onBackPressed();
		host.idleUntil(12000, () -> !echo.isConnected());
		host.returnTo(main);
		echo.powerOff();
		main.findViewById(R.id.itemEchoDevice).performClick();

		// The dialog may appear only after 59 s. If the poll count carried over from the first
		// search, the timeout would come sooner.
		host.idle(59000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		host.idle(2000);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void theMenuOpensEachRowsScreen() {
		FunctionsActivity2 menu = connectEcho(host, main, echo);
		ListView rows = menu.findViewById(R.id.listFunction);
		int[] titles = {R.string.ID_TITLE_FUNC_DEVICEINFO, R.string.ID_TITLE_FUNC_DISPLAY, R.string.ID_TITLE_FUNC_FAQ};
		// Device info and Display show a list, while FAQ shows a web view.
		int[] layoutViews = {R.id.list, R.id.list, R.id.faq_web};

		for (int row = 0; row < 3; row++) {
			// The list is laid out again before each click so that the row to click exists as a
			// child view.
			rowTexts(rows);
			shadowOf(rows).performItemClick(row);
			FunctionItemActivity2 screen = host.follow(FunctionItemActivity2.class);
			// Each screen is told which row it is for through the title-id extra.
			assertEquals(titles[row], screen.getIntent().getIntExtra(FunctionItemActivity2.EXTRAINFO_FUNC_TITLE_ID, 0));
			assertNotNull(screen.findViewById(layoutViews[row]));
		}
	}

	@Test
	public void deviceInfoShowsWhatTheDeviceHolds() {
		// These are set before connecting because the app reads them from the device.
		echo.serialNumber = "EC-4711";
		echo.firmwareRevision = "007.b";
		FunctionsActivity2 menu = connectEcho(host, main, echo);
		ListView rows = menu.findViewById(R.id.listFunction);
		rowTexts(rows);
		shadowOf(rows).performItemClick(0);
		FunctionItemActivity2 info = host.follow(FunctionItemActivity2.class);

		host.idle(6000); // the device information is read 5 s after connecting, and shown as it comes
		List<String> live = rowTexts(info.findViewById(R.id.list));
		assertTrue(live.toString(), live.contains("4.7"));
		assertTrue(live.toString(), live.contains("EC-4711"));

		// Reopening the row must show the values at once, with no wait, so they are kept from the
		// first read.
		rowTexts(rows);
		shadowOf(rows).performItemClick(0);
		List<String> shown = rowTexts(host.follow(FunctionItemActivity2.class).findViewById(R.id.list));
		assertTrue(shown.toString(), shown.containsAll(List.of("Echo", "4.7", "EC-4711")));
	}

	@Test
	public void theStatusLineFollowsTheLink() {
		// After connecting, the status caption reads connected.
		FunctionsActivity2 menu = connectEcho(host, main, echo);
		TextView status = menu.findViewById(R.id.deStatus);
		assertEquals(menu.getString(R.string.ID_CAPTION_CONNECTED), status.getText().toString());

		// A lost link is not given up: the connector keeps reconnecting until the device is back.
		echo.powerOff();
		host.idle(500);
		// Half a second after power-off the caption reads connecting, and statusView1 is hidden.
		assertEquals(menu.getString(R.string.ID_CAPTION_CONNECTTING), status.getText().toString());
		assertEquals(View.GONE, menu.findViewById(R.id.statusView1).getVisibility());

		echo.powerOn();
		// Reconnecting may take up to 60 s of simulated time, then statusView1 shows again.
		host.idleUntil(60000, () -> echo.isConnected());
		host.idle(500);
		assertEquals(menu.getString(R.string.ID_CAPTION_CONNECTED), status.getText().toString());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.statusView1).getVisibility());
	}

	@Test
	public void afterTheLoadTheDeviceClockIsSetEachSecond() throws InterruptedException {
		connectEcho(host, main, echo);
		// The app reads the phone's clock, which only real time moves on.
		for (int second = 0; second < 3; second++) {
			// The real sleep makes the phone's seconds change. The simulated idle then lets the
			// app send the update.
			Thread.sleep(1000);
			host.idle(2000);
		}

		// One update a second, each the time of day, each a new value.
		assertTrue(echo.elementUpdates.toString(), new HashSet<>(echo.elementUpdates).size() >= 3);
		for (String update : echo.elementUpdates) {
			// Each update has the form 0/0=hh:mm:ss with two digits per field.
			assertTrue(update, update.matches("0/0=\\d\\d:\\d\\d:\\d\\d"));
		}
	}

	/**
	 * A configuration of several hundred 18-byte packets: the sequence wraps at 256, the last
	 * packet's padding is dropped by its length, and the CRC and hash hold.
	 */
	@Test
	public void aLargeConfigurationLoadsWholeAcrossTheSequenceWrap() throws Exception {
		connectEcho(host, main, echo);
		JSONArray elements = new JSONArray();
		// 300 string elements of about 20 characters each make a configuration long enough to need
		// more than 256 packets.
		for (int i = 0; i < 300; i++) {
			elements.put(new JSONObject().put("type", "string").put("key", "e" + i).put("frame", new JSONArray("[0,0,64,16]"))
					.put("font", "System19").put("color", "Black").put("value", "value number " + i));
		}
		DisplayConfiguration large = DisplayConfiguration.fromJson(new JSONObject().put("id", "large")
				.put("pages", new JSONArray().put(new JSONObject().put("key", "p").put("elements", elements))));
		// The capability is fetched from the live sensor connection so the load goes over the same
		// link the menu uses.
		Rflkt rflkt = (Rflkt) host.service.getSensorConnection().getCurrentCapability(CapabilityType.Rflkt);

		rflkt.loadConfig(large);
		host.idleUntil(20000, () -> !rflkt.isLoading());

		assertEquals(Rflkt.LoadConfigResult.SUCCESS, rflkt.getLastLoadConfigResult());
		byte[] expected = large.binaryRepresentationForVersion(3);
		// The data plus the 32 extra bytes counted here must exceed 4608 bytes, the size of 256
		// packets of 18 bytes. This confirms that the sequence has to wrap.
		assertTrue(expected.length + 32 > 256 * 18);
		assertArrayEquals(expected, echo.config);
		// Packet 255 carries sequence 255 and the next one carries 0, so the sequence runs modulo
		// 256.
		assertEquals(Integer.valueOf(255), echo.loadSequence.get(255));
		assertEquals(Integer.valueOf(0), echo.loadSequence.get(256));
	}
}
