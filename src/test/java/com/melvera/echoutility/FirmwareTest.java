/*
 * Runs the whole app against a local firmware server and a device object, and checks the upgrade
 * offer and flashing on the menus, in each setup wizard screen, on a device that refuses the
 * image, and for a version picked from a list. A typical test connects, waits for the confirm
 * panel, clicks OK, watches the progress bar, then waits for the device's firmwareRevision to
 * change and compares the flashed image with side B of the served file, which sideB extracts
 * packet by packet. Downloads run on real threads, so idleWhileServing mixes real sleeps with
 * looper time. The server and property are set before the app is launched and torn down only after
 * it has shut down.
 */
package com.melvera.echoutility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrevio.connector.firmware.WBFirmware;
import com.ralrevio.connector.firmware.WBFirmwarePackage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.FirmwareServer;
import standin.StandInDevice;

/**
 * The firmware upgrade prompt and flashing with progress, on the Echo's and the Boise's menus
 * and in the setup wizard; a device that fails the exchange; choosing a version by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

	/**
	 * A path relative to both the server's root and the app's data directory; the first test reads
	 * it both ways.
	 */
	private static final String FILE = "echo/Echo_melvera.13.WFFirmware";
	private static final String BOISE_FILE = "boise/Boise_melvera.20.WFFirmware";

	private FirmwareServer server;
	/**
	 * Read when the instance is built, before setUp overwrites the property, so tearDown can
	 * restore it.
	 */
	private final String otherServer = System.getProperty("firmware.server");
	private AppHost host;
	private StandInDevice echo;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// The server and its property come before the app is launched, so the app sees this server
		// from its start.
		server = new FirmwareServer(FirmwareServer.FILES);
		System.setProperty("firmware.server", server.url());
		echo = new StandInDevice(StandInDevice.Kind.ECHO).powerOn();
		host = new AppHost();
		main = host.launch();
	}

	@After
	public void tearDown() {
		// The app is shut down first, so it no longer talks to the server when the server stops.
		host.shutdown();
		System.setProperty("firmware.server", otherServer);
		server.stop();
	}

	/** Lets looper time pass while the server answers the app's downloads in real time. */
	private void idleWhileServing(long maxMillis, BooleanSupplier condition) throws InterruptedException {
		// t counts looper time, 100 ms a round, while each round sleeps only 20 ms of real time.
		// With maxMillis 30000, the rounds at t = 0 to 30000 run (301 rounds, about 6 s of sleep),
		// and at t = 30100 the error is thrown.
		for (long t = 0; !condition.getAsBoolean(); t += 100) {
			if (t > maxMillis) throw new AssertionError("condition not met within " + maxMillis + " ms");
			Thread.sleep(20);
			host.idle(100);
		}
	}

	/** The code bytes of the file's side B, in the order they are sent. */
	private static byte[] sideB(File file) {
		// false selects side B, the side that ends up in the device's flash in these tests.
		WBFirmware firmware = WBFirmwarePackage.fromFile(file, false).getFirmwarePlain();
		// Resetting first makes encoding start from the first code byte.
		firmware.resetCodePointer();
		ByteArrayOutputStream code = new ByteArrayOutputStream();
		// One buffer of the largest packet size, cleared before each packet so position() gives
		// that packet's length.
		ByteBuffer packet = ByteBuffer.allocate(WBFirmware.WF_WFCP_MAX_PACKET_SIZE);
		while (firmware.hasDataToSend()) {
			packet.clear();
			// Only packets whose encode result is 0x05 are taken, and their first two bytes are
			// skipped, so what is collected is the code alone. This is what gets compared with the
			// device's flash image.
			if (firmware.encodeDataPacket(packet) == 0x05) code.write(packet.array(), 2, packet.position() - 2);
		}
		return code.toByteArray();
	}

	@Test
	public void theMenuOffersTheNewerVersionAndOkFlashesIt() throws Exception {
		// Waits up to 30000 ms of looper time for the version check to bring up the confirm panel.
		FunctionsActivity2 menu = EchoConnectionTest.connectEcho(host, main, echo);
		View confirm = menu.findViewById(R.id.firmware_confirm);
		idleWhileServing(30000, () -> confirm.getVisibility() == View.VISIBLE);
		// The server's version "13" is shown with a "4." prefix.
		assertEquals("v4.13 include:", ((TextView) menu.findViewById(R.id.txtfirmwareNo)).getText().toString());
		assertEquals("Faster syncing and a clearer clock face",
				((TextView) menu.findViewById(R.id.txtFirmDescription)).getText().toString());

		echo.answerDelayMs = 200; // slow enough to see the progress between packets
		menu.findViewById(R.id.btnOk).performClick();
		// The click swaps the confirm panel for the updating panel right away, before any packet
		// is sent.
		assertEquals(View.GONE, confirm.getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.firmware_updating).getVisibility());
		ProgressBar progress = menu.findViewById(R.id.progUpdating);
		idleWhileServing(20000, () -> progress.getProgress() > 0);
		assertEquals(50, progress.getProgress()); // the second of the image's two blocks
		// While flashing, the first posted notification carries the flashing text.
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(host.app.getString(R.string.notif_firmware_flashing_desc),
				shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The revision reads version plus side, so "12.a" becomes "13.b" once side B of version 13
		// is written.
		idleWhileServing(20000, () -> echo.firmwareRevision.equals("13.b"));
		File served = new File(FirmwareServer.FILES, FILE);
		File downloaded = new File(host.app.getApplicationInfo().dataDir, FILE);
		// The app keeps its download under its data directory at the same relative path, byte for
		// byte the same as the served file.
		assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(downloaded.toPath()));
		assertArrayEquals(sideB(served), echo.flash.image);

		// A successful flash ends with the device disconnecting and the menu closing.
		idleWhileServing(10000, () -> !echo.isConnected());
		assertTrue(menu.isFinishing());
	}

	/** The Boise in range in place of the Echo, as its own product (the server has its own firmware for it). */
	private StandInDevice boiseInsteadOfEcho() {
		// The ECHO device goes out of range first, so the BOISE device is the only one the app can
		// find.
		echo.powerOff();
		StandInDevice boise = new StandInDevice(StandInDevice.Kind.BOISE);
		boise.productId = 0x0201;
		return boise.powerOn();
	}

	/** From the main page to the setup wizard: a Boise that holds no profile. */
	private profile_setup connectNewBoise(StandInDevice boise) {
		boise.birthYear = 1910;
		return BoiseTest.connectBoise(host, main, boise, profile_setup.class);
	}

	/** Waits for the screen's firmware panel, and checks that it offers the Boise's new version. */
	private void offersBoiseVersion20(Activity screen) throws InterruptedException {
		idleWhileServing(30000, () -> screen.findViewById(R.id.firmware_confirm).getVisibility() == View.VISIBLE);
		assertEquals("v4.20 include:", ((TextView) screen.findViewById(R.id.txtfirmwareNo)).getText().toString());
		assertEquals("Step counting and sleep tracking improvements",
				((TextView) screen.findViewById(R.id.txtFirmDescription)).getText().toString());
	}

	@Test
	public void theBoiseMenuOffersItsOwnNewerVersionAndOkFlashesIt() throws Exception {
		StandInDevice boise = boiseInsteadOfEcho();
		// The BOISE menu is FunctionsActivity, while the ECHO one is FunctionsActivity2.
		FunctionsActivity menu = BoiseTest.connectBoise(host, main, boise);
		offersBoiseVersion20(menu);

		boise.answerDelayMs = 200;
		menu.findViewById(R.id.btnOk).performClick();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.firmware_updating).getVisibility());
		ProgressBar progress = menu.findViewById(R.id.progUpdating);
		idleWhileServing(20000, () -> progress.getProgress() > 0);

		// Waits for the revision to change, which shows side B of version 20 was written.
		idleWhileServing(20000, () -> boise.firmwareRevision.equals("20.b"));
		assertArrayEquals(sideB(new File(FirmwareServer.FILES, BOISE_FILE)), boise.flash.image);
		idleWhileServing(10000, () -> !boise.isConnected());
		assertTrue(menu.isFinishing());
	}

	@Test
	public void aDeviceThatFailsTheExchangeShowsFail() throws Exception {
		// Set before connecting, so the device refuses the image from its first attempt.
		echo.flash.refuseImage = true;
		FunctionsActivity2 menu = EchoConnectionTest.connectEcho(host, main, echo);
		idleWhileServing(30000, () -> menu.findViewById(R.id.firmware_confirm).getVisibility() == View.VISIBLE);

		menu.findViewById(R.id.btnOk).performClick();
		TextView result = menu.findViewById(R.id.txtUpResult);
		idleWhileServing(20000, () -> result.getVisibility() == View.VISIBLE);

		assertEquals(menu.getString(R.string.ID_CAPTION_Fail), result.getText().toString());
		// After a failure the revision stays as it was, no image is stored and the menu stays
		// open, unlike after a success.
		assertEquals("12.a", echo.firmwareRevision);
		assertNull(echo.flash.image);
		assertFalse(menu.isFinishing());
	}

	/** OK in the wizard's first screen flashes; the next screens, up to the birthday, follow the progress. */
	@Test
	public void theWizardOffersTheNewerVersionAndOkFlashesIt() throws Exception {
		StandInDevice boise = boiseInsteadOfEcho();
		profile_setup setup = connectNewBoise(boise);
		offersBoiseVersion20(setup);

		boise.answerDelayMs = 200;
		setup.findViewById(R.id.btnOk).performClick();
		assertEquals(View.GONE, setup.findViewById(R.id.firmware_confirm).getVisibility());
		assertEquals(View.VISIBLE, setup.findViewById(R.id.firmware_updating).getVisibility());
		// Moving on through gender to the birthday screen while the flash is still running.
		setup.findViewById(R.id.btnProGo).performClick();
		host.follow(gender.class).findViewById(R.id.btngender).performClick();
		SetBirthday birthday = host.follow(SetBirthday.class);
		ProgressBar progress = birthday.findViewById(R.id.progUpdating);
		idleWhileServing(20000, () -> progress.getProgress() > 0);
		// The birthday screen's bar shows the same progress as the first screen's bar, so both
		// follow one flash.
		assertEquals(progress.getProgress(), ((ProgressBar) setup.findViewById(R.id.progUpdating)).getProgress());

		idleWhileServing(20000, () -> boise.firmwareRevision.equals("20.b"));
		assertArrayEquals(sideB(new File(FirmwareServer.FILES, BOISE_FILE)), boise.flash.image);
	}

	/** The gender screen shows the panel when the newer version is found while it is open; OK flashes it. */
	@Test
	public void theGenderScreenOffersTheNewerVersionAndOkFlashesIt() throws Exception {
		StandInDevice boise = boiseInsteadOfEcho();
		// Leaves the first screen at once, without waiting, so the version check finishes while
		// the gender screen is open.
		connectNewBoise(boise).findViewById(R.id.btnProGo).performClick();
		gender screen = host.follow(gender.class);
		offersBoiseVersion20(screen);

		boise.answerDelayMs = 200;
		screen.findViewById(R.id.btnOk).performClick();
		assertEquals(View.GONE, screen.findViewById(R.id.firmware_confirm).getVisibility());
		ProgressBar progress = screen.findViewById(R.id.progUpdating);
		idleWhileServing(20000, () -> progress.getProgress() > 0);
		// The updating panel is checked only after progress has started.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.firmware_updating).getVisibility());
		idleWhileServing(20000, () -> boise.firmwareRevision.equals("20.b"));
		assertArrayEquals(sideB(new File(FirmwareServer.FILES, BOISE_FILE)), boise.flash.image);
	}

	/** The birthday screen shows the panel when the newer version is found while it is open; Cancel hides it. */
	@Test
	public void theBirthdayScreenOffersTheNewerVersionAndCancelHidesIt() throws Exception {
		StandInDevice boise = boiseInsteadOfEcho();
		profile_setup setup = connectNewBoise(boise);
		// The first screen had not shown the panel when it was left, so the offer has to come up
		// on a later screen.
		assertEquals(View.GONE, setup.findViewById(R.id.firmware_confirm).getVisibility());
		setup.findViewById(R.id.btnProGo).performClick();
		host.follow(gender.class).findViewById(R.id.btngender).performClick();
		SetBirthday birthday = host.follow(SetBirthday.class);
		offersBoiseVersion20(birthday);

		birthday.findViewById(R.id.btnCancel).performClick();
		assertEquals(View.GONE, birthday.findViewById(R.id.firmware_confirm).getVisibility());
		// 3000 ms of looper time with nothing starting shows that Cancel leaves the device
		// untouched.
		host.idle(3000);
		assertEquals(View.GONE, birthday.findViewById(R.id.firmware_updating).getVisibility());
		assertEquals("12.a", boise.firmwareRevision);
	}

	@Test
	public void aLongPressOnTheVersionListsTheServersVersionsAndTheChosenOneIsFlashed() throws Exception {
		FunctionsActivity2 menu = EchoConnectionTest.connectEcho(host, main, echo);
		idleWhileServing(30000, () -> menu.findViewById(R.id.firmware_confirm).getVisibility() == View.VISIBLE);
		ListView rows = menu.findViewById(R.id.listFunction);
		EchoConnectionTest.rowTexts(rows);
		// Row 0 of the menu opens the item screen whose list holds the version row.
		shadowOf(rows).performItemClick(0);
		FunctionItemActivity2 info = host.follow(FunctionItemActivity2.class);
		ListView list = info.findViewById(R.id.list);
		EchoConnectionTest.rowTexts(list);

		// A long press on row 1 opens a dialog listing the server's versions.
		list.getChildAt(1).performLongClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		List<String> versions = new ArrayList<>();
		for (CharSequence item : shadowOf(dialog).getItems()) versions.add(item.toString());
		// Compared as sets, because the dialog's order is not fixed here.
		assertEquals(Set.of("4.12 (LEGACY): First release", "4.13 (RECOMMENDED): Faster syncing and a clearer clock face"),
				Set.copyOf(versions));
		// The item is picked by its caption's index, so the click works in any order.
		shadowOf(dialog).clickOnItem(versions.indexOf("4.12 (LEGACY): First release"));
		assertEquals(View.VISIBLE, info.findViewById(R.id.firmware_updating).getVisibility());

		// The device was already running version 12; picking it still flashes it, and the revision
		// moves from "12.a" to "12.b".
		idleWhileServing(20000, () -> echo.firmwareRevision.equals("12.b"));
		assertArrayEquals(sideB(new File(FirmwareServer.FILES, "echo/Echo_melvera.12.WFFirmware")), echo.flash.image);
	}
}
