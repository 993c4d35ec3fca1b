/*
 * Checks the byte forms that the connector's packet and configuration classes produce and parse,
 * without a device or service running. Each test builds a value, encodes it or decodes given bytes
 * through one connector class, and compares against expected bytes or fields. It covers a display
 * configuration's element frame, the app UUID request, bit-field reads, the display date, and the
 * fitness profile, goals and alarms. The tests share no state, except that the date test changes
 * the default time zone and restores it in a finally block.
 */
package com.melvera.echoutility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.connector.capabilities.EchoFitAlarms;
import com.ralrevio.connector.capabilities.EchoFitUserSettings;
import com.ralrevio.connector.capabilities.EchoFitUserSettings.UserProfile;
import com.ralrevio.connector.packets.dcp.response.DCPR_DatePacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_Packet.DCPR_RspCode;
import com.ralrevio.connector.packets.efcp.EFCPR_GetUserProfilePacket;
import com.ralrevio.connector.packets.efcp.EFCPR_Packet.EFCP_RspCode;
import com.ralrevio.connector.packets.efcp.EFCPR_SetAlarmsPacket;
import com.ralrevio.connector.packets.efcp.EFCPR_SetGoalsPacket;
import com.ralrevio.connector.packets.efcp.EFCPR_SetUserProfilePacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionAppUuidPacket;
import com.ralrevio.connector.util.WFUtility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/** The bytes the jobs send and read, through the connector's own classes. */
@RunWith(RobolectricTestRunner.class)
public class PacketsTest {

	/**
	 * A linear search for the first position where part occurs, or -1. An empty part matches at 0.
	 */
	private static int indexOf(byte[] data, byte... part) {
		for (int i = 0; i + part.length <= data.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) return i;
		}
		return -1;
	}

	/** An element's frame goes out as left, top, width, height, and comes back the same in JSON. */
	@Test
	public void aConfigurationFromJsonGivesTheFrameInItsOrder() throws Exception {
		String json = "{\"id\":\"t\",\"pages\":[{\"key\":\"p\",\"elements\":[{\"type\":\"rect\",\"key\":\"r\","
				+ "\"frame\":[7,9,30,40],\"color\":\"Black\",\"fillColor\":\"White\"}]}]}";
		DisplayConfiguration config = DisplayConfiguration.fromJson(json);

		byte[] data = config.binaryRepresentationForVersion(3);
		// A position above 0 means the frame bytes appear in order after at least one leading
		// byte.
		assertTrue(indexOf(data, (byte) 7, (byte) 9, (byte) 30, (byte) 40) > 0);
		JSONObject back = new JSONObject(config.toJsonStr());
		assertEquals("[7,9,30,40]", back.getJSONArray("pages").getJSONObject(0).getJSONArray("elements")
				.getJSONObject(0).getJSONArray("frame").toString());
	}

	/** The app's UUID goes to the device as the high then the low 64 bits, each low byte first. */
	@Test
	public void theAppUuidIsSentInTheDevicesByteOrder() {
		byte[] request = WCCPR_ConnectionAppUuidPacket.encodeRequest(0x21,
				UUID.fromString("00112233-4455-6677-8899-aabbccddeeff"));
		// The high 64 bits 0x0011223344556677 go out as 77 66 … 00, then the low bits the same
		// way. 0x21 is the value passed in.
		assertArrayEquals(new byte[] {0x03, 0x21, 0x77, 0x66, 0x55, 0x44, 0x33, 0x22, 0x11, 0x00,
				(byte) 0xff, (byte) 0xee, (byte) 0xdd, (byte) 0xcc, (byte) 0xbb, (byte) 0xaa, (byte) 0x99, (byte) 0x88}, request);
	}

	/** A bit field is read from its start bit and only as wide as asked. */
	@Test
	public void aBitFieldIsReadFromItsStartBitAndNoWider() {
		byte[] data = {0x34, 0x12};
		// The bytes are little-endian: 0x34 then 0x12 read 16 bits from bit 0 as 0x1234.
		assertEquals(0x1234, WFUtility.getBitValue(data, 16, 0));
		// 8 bits from bit 4 take the high nibble of 0x34 and the low nibble of 0x12, giving 0x23.
		assertEquals(0x23, WFUtility.getBitValue(data, 8, 4));
		// The low 3 bits of 0x34 are 100 in binary, which is 4.
		assertEquals(0x4, WFUtility.getBitValue(data, 3, 0));
	}

	/** The clock the app set on the display reads back at the same hour, in summer time too. */
	@Test
	public void theDisplaysDateReadsBackAtTheHourItWasSet() {
		TimeZone zone = TimeZone.getDefault();
		// A zone with summer time in July tests that the offset is not applied twice.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			byte[] set = DCPR_DatePacket.encodeSetRequest(new GregorianCalendar(2025, Calendar.JULY, 1, 10, 30));
			byte[] response = new byte[11];
			// The 8 bytes after the request's first two are placed after three leading bytes,
			// where the response parser reads them.
			System.arraycopy(set, 2, response, 3, 8);
			Calendar read = new DCPR_DatePacket(response, DCPR_RspCode.SUCCESS).getDate();
			assertEquals(10, read.get(Calendar.HOUR_OF_DAY));
			assertEquals(30, read.get(Calendar.MINUTE));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void theUserProfileIsReadAndAnUnknownSexGivesNoProfile() {
		UserProfile profile = new EFCPR_GetUserProfilePacket(EFCP_RspCode.Success,
				new Decoder(new byte[] {0x00, 76, (byte) 0xEE, 0x02, 1, 1, 80, 0})).getUserProfile();
		assertEquals(1.76f, profile.getHeightMetres(), 0.001f);
		assertEquals(75.0f, profile.getWeightKg(), 0.001f);
		assertEquals(1980, profile.getDateOfBirth().get(Calendar.YEAR));
		assertEquals(UserProfile.BiologicalSex.MALE, profile.getBiologicalSex());

		// Only the last byte differs from the first profile. 7 is not a known sex, so no profile
		// is returned.
		assertNull(new EFCPR_GetUserProfilePacket(EFCP_RspCode.Success,
				new Decoder(new byte[] {0x00, 76, (byte) 0xEE, 0x02, 1, 1, 80, 7})).getUserProfile());
	}

	/** Profile, goals and alarms as the fitness display reads them. */
	@Test
	public void profileGoalsAndAlarmsAreEncodedAsTheDeviceReadsThem() {
		UserProfile profile = new UserProfile(1.825f, 80.04f, new GregorianCalendar(1990, Calendar.MAY, 20),
				UserProfile.BiologicalSex.FEMALE);
		assertArrayEquals(new byte[] {0x02, 0x00, 83, 0x20, 0x03, 20, 5, 90, 1}, EFCPR_SetUserProfilePacket.encodeRequest(profile));

		// distance rounds to 100 m units, sleep to tenths of an hour
		byte[] goals = EFCPR_SetGoalsPacket.encodeRequest(new EchoFitUserSettings.Goals(12000, 1250, 2200, 7.45f));
		assertArrayEquals(new byte[] {0x0C, 0x00, (byte) 0xE0, 0x2E, 13, 0, (byte) 0x98, 0x08, 75}, goals);

		List<EchoFitAlarms.Alarm> alarms = Arrays.asList(
				new EchoFitAlarms.Alarm(7, 30, EnumSet.of(EchoFitAlarms.DayOfWeek.MONDAY, EchoFitAlarms.DayOfWeek.FRIDAY), true, true),
				new EchoFitAlarms.Alarm(23, 5, EnumSet.noneOf(EchoFitAlarms.DayOfWeek.class), false, false));
		assertArrayEquals(new byte[] {0x20, 2, 0, (byte) 0x87, 30, (byte) 0x91, 23, 5, 0}, EFCPR_SetAlarmsPacket.encodeRequest(alarms));
	}
}
