package com.melvera.echoutility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrevio.connector.firmware.WBFirmware;
import com.ralrevio.connector.firmware.WBFirmwarePackage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.FirmwareServer;
import standin.StandInDevice;

/** J14 the firmware upgrade prompt and flashing with progress, on the Echo's menu. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

	private static final String FILE = "echo/Echo_melvera.13.WFFirmware";

	private FirmwareServer server;
	private final String otherServer = System.getProperty("firmware.server");
	private AppHost host;
	private StandInDevice echo;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = new FirmwareServer(FirmwareServer.FILES);
		System.setProperty("firmware.server", server.url());
		echo = new StandInDevice(StandInDevice.Kind.ECHO).powerOn();
		host = new AppHost();
		main = host.launch();
	}

	@After
	public void tearDown() {
		host.shutdown();
		System.setProperty("firmware.server", otherServer);
		server.stop();
	}

	/** Lets looper time pass while the server answers the app's downloads in real time. */
	private void idleWhileServing(long maxMillis, BooleanSupplier condition) throws InterruptedException {
		for (long t = 0; !condition.getAsBoolean(); t += 100) {
			if (t > maxMillis) throw new AssertionError("condition not met within " + maxMillis + " ms");
			Thread.sleep(20);
			host.idle(100);
		}
	}

	/** The code bytes of the file's side B, in the order they are sent. */
	private static byte[] sideB(File file) {
		WBFirmware firmware = WBFirmwarePackage.fromFile(file, false).getFirmwarePlain();
		firmware.resetCodePointer();
		ByteArrayOutputStream code = new ByteArrayOutputStream();
		ByteBuffer packet = ByteBuffer.allocate(WBFirmware.WF_WFCP_MAX_PACKET_SIZE);
		while (firmware.hasDataToSend()) {
			packet.clear();
			if (firmware.encodeDataPacket(packet) == 0x05) code.write(packet.array(), 2, packet.position() - 2);
		}
		return code.toByteArray();
	}

	@Test
	public void theMenuOffersTheNewerVersionAndOkFlashesIt() throws Exception {
		FunctionsActivity2 menu = EchoConnectionTest.connectEcho(host, main, echo);
		View confirm = menu.findViewById(R.id.firmware_confirm);
		idleWhileServing(30000, () -> confirm.getVisibility() == View.VISIBLE);
		assertEquals("v4.13 include:", ((TextView) menu.findViewById(R.id.txtfirmwareNo)).getText().toString());
		assertEquals("Faster syncing and a clearer clock face",
				((TextView) menu.findViewById(R.id.txtFirmDescription)).getText().toString());

		echo.answerDelayMs = 200; // slow enough to see the progress between packets
		menu.findViewById(R.id.btnOk).performClick();
		assertEquals(View.GONE, confirm.getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.firmware_updating).getVisibility());
		ProgressBar progress = menu.findViewById(R.id.progUpdating);
		idleWhileServing(20000, () -> progress.getProgress() > 0);
		assertEquals(50, progress.getProgress()); // the second of the image's two blocks
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(host.app.getString(R.string.notif_firmware_flashing_desc),
				shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		idleWhileServing(20000, () -> echo.firmwareRevision.equals("13.b"));
		File served = new File(FirmwareServer.FILES, FILE);
		File downloaded = new File(host.app.getApplicationInfo().dataDir, FILE);
		assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(downloaded.toPath()));
		assertArrayEquals(sideB(served), echo.flash.image);

		idleWhileServing(10000, () -> !echo.isConnected());
		assertTrue(menu.isFinishing());
	}
}
