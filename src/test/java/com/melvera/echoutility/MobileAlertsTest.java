/*
 * Tests how the app forwards phone events to a simulated display as mobile alerts. It covers the
 * device's enable setting, the prompt for notification-listener access, incoming and missed calls,
 * received SMS, and notifications posted by other apps. Each test connects through BoiseTest's
 * helpers, raises an event with a broadcast or a direct listener call, then uses sent to wait
 * until the device holds every requested text of a new alert and to check its category. The
 * builders smsReceived, smsPdu and put form raw SMS intents. Calls and messages must wait until
 * the previous alert is taken back before the next can go out.
 */
package com.melvera.echoutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrevio.connector.conn.characteristics.efcp.MessageTransferring;
import com.ralrevio.connector.conn.characteristics.efcp.SMSReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import standin.MobileAlerts;
import standin.StandInDevice;

/** Mobile alerts: the device's preference, and calls, SMS and app notifications sent to it. */
@RunWith(RobolectricTestRunner.class)
public class MobileAlertsTest {

	private AppHost host;
	private StandInDevice boise;
	private MainActivity main;

	@Before
	public void setUp() {
		// The device is powered on before launch so the app's search can find it.
		boise = new StandInDevice(StandInDevice.Kind.BOISE).powerOn();
		host = new AppHost();
		main = host.launch();
	}

	@After
	public void tearDown() {
		host.shutdown();
	}

	/** The display screen of the full menu (row 4), whose fifth group is the mobile alerts. */
	private FunctionItemActivity openDisplay() {
		// Row 4 of the full menu opens the display screen.
		ListView rows = BoiseTest.connectBoise(host, main, boise).findViewById(R.id.listFunction);
		return (FunctionItemActivity) BoiseTest.openRow(host, rows, 4);
	}

	private static ListView mobileOptions(FunctionItemActivity display) {
		// The groups list is laid out so that its fifth child, the mobile-alerts group, exists and
		// can be checked by title before its own option list is laid out.
		ListView groups = display.findViewById(R.id.list);
		EchoConnectionTest.rowTexts(groups);
		assertEquals("Mobile alerts", ((TextView) groups.getChildAt(4).findViewById(R.id.txtFeatureTitle)).getText());
		ListView options = groups.getChildAt(4).findViewById(R.id.listOptions);
		EchoConnectionTest.rowTexts(options);
		return options;
	}

	/** The caption of the mobile-alerts option the screen shows checked. */
	private static String shownChoice(FunctionItemActivity display) {
		ListView options = mobileOptions(display);
		// The first row with a visible check mark gives the caption. The method returns null when
		// no row is checked.
		for (int i = 0; i < options.getChildCount(); i++) {
			View row = options.getChildAt(i);
			if (row.findViewById(R.id.imgChecked).getVisibility() == View.VISIBLE) {
				return ((TextView) row.findViewById(R.id.txtOptCaption)).getText().toString();
			}
		}
		return null;
	}

	/** Taps Disable (0) or Enable (1) and lets the device answer. */
	private void choose(FunctionItemActivity display, int option) {
		shadowOf(mobileOptions(display)).performItemClick(option);
		// One second of simulated time lets the setting reach the device and its answer update the
		// screen.
		host.idle(1000);
	}

	@Test
	public void enableAndDisableReachTheDeviceAndEnableAsksForNotificationAccessWhenMissing() {
		boise.mobileAlerts = true;
		FunctionItemActivity display = openDisplay();
		assertEquals("Enable", shownChoice(display));
		// The dialog recorded here is whichever was latest before any choice, possibly none. Later
		// checks compare against it to see whether a new prompt appeared.
		AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();

		choose(display, 0);
		assertFalse(boise.mobileAlerts);
		assertEquals("Disable", shownChoice(display));
		// Disabling shows no new dialog.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

		choose(display, 1); // no notification access yet
		assertTrue(boise.mobileAlerts);
		assertEquals("Enable", shownChoice(display));
		AlertDialog prompt = BoiseTest.latestDialog();
		assertNotSame(before, prompt);
		assertTrue(prompt.isShowing());
		// Confirming the prompt must open the system notification-listener settings.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle(0);
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", host.lastRequested().getAction());

		// With the app's listener enabled, Enable asks nothing
		Settings.Secure.putString(host.app.getContentResolver(), "enabled_notification_listeners",
				"com.example.other/.Listener:" + host.app.getPackageName() + "/" + MessageTransferring.class.getName());
		int requests = host.requested.size();
		choose(display, 0);
		choose(display, 1);
		assertTrue(boise.mobileAlerts);
		// With access present, re-enabling shows no new dialog and requests nothing.
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(requests, host.requested.size());
	}

	@Test
	public void anIncomingCallReachesTheDeviceWithTheCallerAndWhenRungOutAsAMissedCall() {
		TelephonyManager telephony = host.app.getSystemService(TelephonyManager.class);
		MobileAlerts.Alert call = ring(telephony);
		// Text 4 holds the length of text 3: the caller "+4930123456" has 11 characters.
		assertEquals(Map.of(0, "android.app.telephony", 1, "Incoming Call", 4, "11", 3, "+4930123456"), call.texts);

		// Taken back 3 s after its message; only then can the next alert go
		host.idleUntil(5000, () -> call.removed);
		// The shadow call state and the broadcast are set together so the state the app can query
		// agrees with the broadcast.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		// Ringing then going idle without being answered yields a second alert in category 2, the
		// missed call.
		MobileAlerts.Alert missed = sent(2);
		assertNotSame(call, missed);
		assertEquals(Map.of(0, "android.app.telephony", 1, "Miss Call", 4, "11", 3, "+4930123456"), missed.texts);
	}

	@Test
	public void anAnsweredCallIsAnnouncedOnceAndNotAsMissed() {
		TelephonyManager telephony = host.app.getSystemService(TelephonyManager.class);
		MobileAlerts.Alert call = ring(telephony);
		host.idleUntil(5000, () -> call.removed);

		// Going off-hook between ringing and idle means the call was answered.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		host.idle(1000);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		host.idle(5000);
		// Only the incoming-call alert reaches the device, and no missed call follows.
		assertEquals(1, boise.alerts.alerts.size());
	}

	@Test
	public void anIncomingSmsReachesTheDeviceWithSenderAndText() {
		boise.mobileAlerts = true;
		BoiseTest.connectBoise(host, main, boise);

		// long enough to go out in several parts
		String text = "Running late, the bus broke down near the bridge. See you in 20 min";
		// The message goes as a single-part PDU.
		host.app.sendBroadcast(smsReceived(smsPdu("+4917612345678", text, 0, 0, 1)));
		MobileAlerts.Alert sms = sent(4);
		// Category 4 is the SMS. Text 1 is the sender and text 4 is the message length.
		assertEquals(Map.of(0, "android.app.sms", 1, "+4917612345678", 4, "" + text.length(), 3, text), sms.texts);
	}

	@Test
	public void droppingTheLinkReleasesTheAlertReceiversAndTheNextLinkSendsAlerts() {
		boise.mobileAlerts = true;
		FunctionsActivity menu = BoiseTest.connectBoise(host, main, boise);
		menu.onBackPressed();
		host.idleUntil(12000, () -> !boise.isConnected());
		host.idle(1000);
		for (String action : new String[] {"SMS", Telephony.Sms.Intents.SMS_RECEIVED_ACTION, TelephonyManager.ACTION_PHONE_STATE_CHANGED}) {
			// After the link drops, no receiver may remain for the forwarded SMS action, the
			// system SMS action or the phone-state action.
			assertEquals(action, 0, shadowOf(host.app).getReceiversForIntent(new Intent(action)).size());
		}

		// The second connection starts from the main activity the app returned to and must open a
		// new menu.
		assertNotSame(menu, BoiseTest.connectBoise(host, host.follow(MainActivity.class), boise));
		host.app.sendBroadcast(smsReceived(smsPdu("+4917612345678", "Back home", 0, 0, 1)));
		assertEquals("Back home", sent(4).texts.get(3));
	}

	@Test
	public void aMessengersNotificationReachesTheDeviceWithAppSenderAndText() {
		boise.mobileAlerts = true;
		BoiseTest.connectBoise(host, main, boise);
		Notification notification = new Notification.Builder(host.app).setContentTitle("Anna")
				.setContentText("See you at 8").setTicker("Anna: See you at 8").build();
		StatusBarNotification posted = new StatusBarNotification("com.whatsapp", "com.whatsapp", 7, null, 10123, 0,
				notification, Process.myUserHandle(), null, System.currentTimeMillis());

		// The listener service is built and called directly, as the system would call it for a
		// posted notification.
		Robolectric.buildService(MessageTransferring.class).create().get().onNotificationPosted(posted);
		MobileAlerts.Alert message = sent(0);
		// Text 0 is the posting package, text 1 the notification title and text 3 ends with the
		// content text.
		assertEquals("com.whatsapp", message.texts.get(0));
		assertEquals("Anna", message.texts.get(1));
		assertTrue(message.texts.get(3), message.texts.get(3).endsWith("See you at 8"));

		// many messengers post no ticker text
		host.idleUntil(5000, () -> message.removed);
		notification = new Notification.Builder(host.app).setContentTitle("Ben").setContentText("On my way").build();
		posted = new StatusBarNotification("com.whatsapp", "com.whatsapp", 8, null, 10123, 0,
				notification, Process.myUserHandle(), null, System.currentTimeMillis());
		Robolectric.buildService(MessageTransferring.class).create().get().onNotificationPosted(posted);
		MobileAlerts.Alert second = sent(0);
		assertEquals("Ben", second.texts.get(1));
		assertTrue(second.texts.get(3), second.texts.get(3).endsWith("On my way"));
	}

	@Test
	public void smsReceiverGivesTheSenderAndJoinsTheMessagesParts() {
		String first = "The train is delayed by about twenty minutes, so I will be at the station ";
		String second = "at half past six.";
		// Both parts share reference 42 and are numbered 1 and 2 of 2, so the receiver must join
		// them in part order.
		Intent received = smsReceived(smsPdu("+4917612345678", first, 42, 1, 2), smsPdu("+4917612345678", second, 42, 2, 2));

		new SMSReceiver().onReceive(host.app, received);
		List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
		// The latest broadcast is the one the receiver sent.
		Intent sms = broadcasts.get(broadcasts.size() - 1);
		assertEquals("SMS", sms.getAction());
		// The forwarded intent is limited to the app's own package.
		assertEquals(host.app.getPackageName(), sms.getPackage());
		assertEquals("+4917612345678", sms.getStringExtra("Title"));
		assertEquals(first + second, sms.getStringExtra("MessageBody"));
		assertEquals(4, sms.getIntExtra("CateID", -1));
	}

	/** Waits for the device to get every text of a new alert, which must be of the category. */
	private MobileAlerts.Alert sent(int category) {
		// The wait ends only when a new alert exists and it holds as many texts as the device
		// asked for. A partly delivered alert is not taken. The timeout is 5 s of simulated time.
		int before = boise.alerts.alerts.size();
		host.idleUntil(5000, () -> boise.alerts.alerts.size() > before
				&& boise.alerts.last().texts.size() == boise.alerts.attributesAsked.length);
		MobileAlerts.Alert alert = boise.alerts.last();
		assertEquals(category, alert.category);
		return alert;
	}

	/** Connects with alerts on and lets the phone ring; the device is told of the incoming call. */
	private MobileAlerts.Alert ring(TelephonyManager telephony) {
		boise.mobileAlerts = true;
		BoiseTest.connectBoise(host, main, boise);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+4930123456");
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+4930123456");
		return sent(1);
	}

	/**
	 * The incoming-number extra is added only when a number is given, as with the idle and
	 * off-hook states here.
	 */
	private void phoneState(String state, String number) {
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
		if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		host.app.sendBroadcast(intent);
	}

	private static Intent smsReceived(byte[]... pdus) {
		// Each PDU byte array is passed as an element of an Object array under "pdus", with the
		// 3GPP format.
		return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", (Object[]) pdus)
				.putExtra("format", "3gpp");
	}

	/**
	 * An SMS-DELIVER PDU (3GPP TS 23.040) from an international number, in the GSM 7-bit alphabet
	 * (letters, digits and the punctuation used here have their ASCII codes there). With more than
	 * one part it carries the concatenation header: reference, part count, part number.
	 */
	static byte[] smsPdu(String from, String text, int reference, int part, int parts) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// Everything from here to the user data is written in the order the PDU layout defines.
		pdu.write(0x00); // no service centre address
		// 0x40 is the user-data-header flag, set only for multi-part messages.
		pdu.write(parts > 1 ? 0x44 : 0x04); // SMS-DELIVER, no more messages, user data header
		String digits = from.substring(1);
		// The address length counts digits, not bytes, and excludes the '+'.
		pdu.write(digits.length());
		// 0x91 marks an international number.
		pdu.write(0x91);
		// Digits go in pairs with the second digit in the high nibble, and an odd count is padded
		// with F. "4930123456" becomes 0x94, 0x03, 0x21, 0x43, 0x65.
		for (int i = 0; i < digits.length(); i += 2) {
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			pdu.write((high << 4) | (digits.charAt(i) - '0'));
		}
		pdu.write(0x00); // protocol
		pdu.write(0x00); // GSM 7-bit
		pdu.writeBytes(new byte[] {0x52, 0x21, 0x51, 0x01, 0x00, 0x00, 0x00}); // 2025-12-15 10:00:00
		// The six-byte header holds its length, element id 0, element length 3, then reference,
		// part count and part number.
		byte[] header = parts > 1 ? new byte[] {0x05, 0x00, 0x03, (byte) reference, (byte) parts, (byte) part} : new byte[0];
		// Each character takes 7 bits, so header bytes plus one byte per character plus 2 always
		// leaves room.
		byte[] packed = new byte[header.length + text.length() + 2];
		int bit = 0;
		for (byte b : header) bit = put(packed, bit, b & 0xFF, 8);
		// A 6-byte header takes 48 bits, which rounds up to 49, so the text starts at septet 7.
		bit = (bit + 6) / 7 * 7; // fill to a septet boundary
		for (char c : text.toCharArray()) bit = put(packed, bit, c, 7);
		// The user data length counts septets, including header and fill. For the 17-character
		// second part this is 7 + 17 = 24 septets, written as 21 bytes.
		pdu.write(bit / 7);
		pdu.write(packed, 0, (bit + 7) / 8);
		return pdu.toByteArray();
	}

	/**
	 * Writes the low bits bits of value from the given bit position, least significant first, and
	 * returns the next free position. It only ORs bits in, so the array must start zeroed.
	 */
	private static int put(byte[] into, int bit, int value, int bits) {
		for (int i = 0; i < bits; i++, bit++) {
			if ((value >> i & 1) != 0) into[bit / 8] |= 1 << (bit % 8);
		}
		return bit;
	}
}
