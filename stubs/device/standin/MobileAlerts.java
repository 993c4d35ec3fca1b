/*
 * Part of the stand-in peripheral (see StandInDevice), not the real device: the Boise's side of
 * the mobile-alert exchange on the fitness control point, EFCP 8c8d1011, by device-initiated events.
 *
 * The app tells of an alert with C8 00 03 01 <category> 01 <uid, big endian> and takes it back
 * with C8 00 02 01 <category> 01 <uid>. The device keeps each alert it is told of and, while its
 * mobile-alerts preference is on, asks for the alert's texts one attribute at a time with the
 * event FD C8 <seq> <cmd> <uid, little endian> <attribute>. The app answers an attribute with
 * C8 01 00 <uid, big endian> <attribute> <length, little endian> and the first text bytes, then
 * C8 01 and the next bytes until the length is reached; the device asks for the next attribute
 * once the text is complete. Attributes: 0 app id, 1 title, 3 message, 4 message size (as
 * decimal text). Not asking while the preference is off is inferred, not documented.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MobileAlerts {

	public static final int APP_ID = 0, TITLE = 1, MESSAGE = 3, MESSAGE_SIZE = 4;

	/** The attributes the device asks for, in order. */
	public int[] attributesAsked = {APP_ID, TITLE, MESSAGE_SIZE, MESSAGE};

	/** An alert as the device keeps it. */
	public static class Alert {
		public final int uid, category;
		/** The texts received, by attribute, in the order they completed. */
		public final Map<Integer, String> texts = new LinkedHashMap<>();
		/** Whether the app took the alert back. */
		public boolean removed;

		Alert(int uid, int category) {
			this.uid = uid;
			this.category = category;
		}

		@Override
		public String toString() {
			return "category=" + category + " " + texts + (removed ? " removed" : "");
		}
	}

	/** Every alert the app told of, oldest first. */
	public final List<Alert> alerts = new ArrayList<>();

	private final StandInDevice device;

	private int sequence;
	/** The alert whose texts are being asked for, and the index of the attribute asked. */
	private Alert asking;
	private int asked;
	/** The text of the attribute being received, and its declared length (-1: none under way). */
	private final ByteArrayOutputStream text = new ByteArrayOutputStream();
	private int textLength = -1;

	MobileAlerts(StandInDevice device) {
		this.device = device;
	}

	/** The last alert the app told of, or null. */
	public Alert last() {
		return alerts.isEmpty() ? null : alerts.get(alerts.size() - 1);
	}

	void onWrite(byte[] v) {
		if (v.length < 2) return;
		if (StandInDevice.u8(v, 1) == 0x00 && v.length >= 10) {
			onAlertEvent(StandInDevice.u8(v, 2), StandInDevice.u8(v, 4), uidBigEndian(v, 6));
		} else if (StandInDevice.u8(v, 1) == 0x01) {
			onText(v);
		}
	}

	private static int uidBigEndian(byte[] v, int at) {
		return (StandInDevice.u8(v, at) << 24) | (StandInDevice.u8(v, at + 1) << 16)
				| (StandInDevice.u8(v, at + 2) << 8) | StandInDevice.u8(v, at + 3);
	}

	private void onAlertEvent(int event, int category, int uid) {
		if (event == 0x03) {
			Alert alert = new Alert(uid, category);
			alerts.add(alert);
			if (device.mobileAlerts) { // a newer alert replaces one still being asked for
				asking = alert;
				asked = 0;
				textLength = -1;
				ask();
			}
		} else if (event == 0x02) {
			for (Alert alert : alerts) {
				if (alert.uid == uid && alert.category == category) alert.removed = true;
			}
			if (asking != null && asking.uid == uid) asking = null;
		}
	}

	private void ask() {
		int uid = asking.uid;
		device.send(StandInDevice.EFCP, 0xFD, 0xC8, sequence++ & 0xFF, 0x00, uid, uid >> 8, uid >> 16, uid >> 24,
				attributesAsked[asked]);
	}

	/** The first part of an attribute's text carries its header; the parts after it only text. */
	private void onText(byte[] v) {
		if (asking == null) return;
		if (textLength < 0) {
			if (v.length < 10 || uidBigEndian(v, 3) != asking.uid || StandInDevice.u8(v, 7) != attributesAsked[asked]) {
				return;
			}
			textLength = StandInDevice.u16(v, 8);
			text.reset();
			text.write(v, 10, v.length - 10);
		} else {
			text.write(v, 2, v.length - 2);
		}
		if (text.size() < textLength) return;
		byte[] received = Arrays.copyOf(text.toByteArray(), textLength);
		asking.texts.put(attributesAsked[asked], new String(received, StandardCharsets.UTF_8));
		textLength = -1;
		if (++asked < attributesAsked.length) {
			ask();
		} else {
			asking = null;
		}
	}
}
