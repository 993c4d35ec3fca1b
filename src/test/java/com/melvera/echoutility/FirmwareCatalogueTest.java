/*
 * Serves a directory of firmware files over a local server, points the "firmware.server" system
 * property at it for each test, and checks what the connector's checker and package classes read
 * from it. setUp starts the server before any test code runs, and tearDown puts back the property
 * value seen when the test instance was made. Both tests go through echoVersions, which waits for
 * the checker's asynchronous answer before reading the version list. The second test then
 * downloads the newest file and parses it twice, once for each side.
 */
package com.melvera.echoutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.firmware.FirmwareChecker2;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.firmware.WBFirmware;
import com.ralrevio.connector.firmware.WBFirmwarePackage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import standin.FirmwareServer;

/** The firmware server's catalogue and files, read through the connector's own classes. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareCatalogueTest {

	private FirmwareServer server;
	/**
	 * Read when the instance is built, which is before setUp overwrites it, so tearDown can put
	 * back the earlier value.
	 */
	private final String otherServer = System.getProperty("firmware.server");

	@Before
	public void setUp() throws Exception {
		// The server serves the FirmwareServer.FILES directory, so the relative paths in the
		// version list resolve against its URL.
		server = new FirmwareServer(FirmwareServer.FILES);
		System.setProperty("firmware.server", server.url());
	}

	@After
	public void tearDown() {
		// The property is restored first and the server stopped last, so nothing is left pointing
		// at a stopped server.
		System.setProperty("firmware.server", otherServer);
		server.stop();
	}

	/** Asks for the Echo's versions as the connector does, for a device running version 12. */
	private List<FirmwareVersion> echoVersions() throws InterruptedException {
		// A one-element array, because the lambda cannot assign a local variable but can store
		// into an array slot.
		String[] recommended = new String[1];
		FirmwareChecker2 checker = new FirmwareChecker2(RuntimeEnvironment.getApplication(),
				(current, newer) -> recommended[0] = newer);
		// The call only starts the check; the recommended version arrives later through the
		// callback, hence the wait below.
		assertTrue(checker.checkFirmwareUsingName(ProductType.MAGELLAN_ECHO, "12"));
		// Polls for at most 5000 ms in 10 ms steps: each sleep gives the server's thread time to
		// answer, and each idle lets work queued on the main looper run.
		for (int waited = 0; recommended[0] == null && waited < 5000; waited += 10) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// If the loop ran out of time the slot is still null and this assertion fails.
		assertEquals("13", recommended[0]);
		// Copied into a new list, so the test keeps the versions as they were at this point.
		return new ArrayList<>(checker.getAvailableVersions());
	}

	@Test
	public void theCheckerReadsTheEchosVersionsFromTheServer() throws Exception {
		List<FirmwareVersion> versions = echoVersions();

		// The list holds the device's own version "12" first and the newer "13" second, and only
		// "13" is marked current.
		assertEquals(2, versions.size());
		assertEquals("12", versions.get(0).getVersion());
		assertFalse(versions.get(0).isCurrentVersion());
		FirmwareVersion newest = versions.get(1);
		assertEquals("13", newest.getVersion());
		assertTrue(newest.isCurrentVersion());
		assertFalse(newest.isBetaVersion());
		assertEquals("Faster syncing and a clearer clock face", newest.getComment());
		// The download URL is the server's URL joined directly to the file's relative path, so
		// url() must end with the separator.
		assertEquals(server.url() + "echo/Echo_melvera.13.WFFirmware",
				newest.getDownloadUrl(FirmwareVersion.FirmwareFileType.WFFIRMWARE));
	}

	@Test
	public void theServedFirmwareFileIsReadAsAPackageWithBothSides() throws Exception {
		FirmwareVersion newest = echoVersions().get(1);
		// The download goes to a temporary file because fromFile reads a File.
		File file = File.createTempFile("Echo", ".WFFirmware");
		try (InputStream in = new URL(newest.getDownloadUrl(FirmwareVersion.FirmwareFileType.WFFIRMWARE)).openStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}

		// One file, parsed twice: true gives side A and false gives side B.
		WBFirmwarePackage sideA = WBFirmwarePackage.fromFile(file, true);
		WBFirmwarePackage sideB = WBFirmwarePackage.fromFile(file, false);
		// Both packages are built before the file is deleted.
		file.delete();

		assertNull(sideB.getFirmwareEncrypted());
		WBFirmware a = sideA.getFirmwarePlain(), b = sideB.getFirmwarePlain();
		// The two sides load at different base addresses.
		assertEquals(0x14000, a.ulBaseAddress());
		assertEquals(0x24000, b.ulBaseAddress());
		assertEquals(33, b.codeSize());
		assertFalse(b.isEncrypted());
		// After the reset, side B's 33 code bytes are waiting to be sent.
		assertTrue(b.resetCodePointer());
		assertTrue(b.hasDataToSend());
	}
}
