/*
 * Converts a user profile to and from a seven-byte version-0 record. It holds height as
 * centimetres above 100, weight in 100 g units as a 16-bit field, the day, month and years since
 * 1900 of the birth date, and a biological sex code. encode fills a caller's buffer at an offset
 * and throws when a value does not fit. decode reads the same order and yields null for an unknown
 * sex code.
 */
package com.ralrevio.connector.packets.efcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.EchoFitUserSettings.UserProfile;
import com.ralrevio.connector.capabilities.EchoFitUserSettings.UserProfile.BiologicalSex;

import java.util.Calendar;
import java.util.GregorianCalendar;

class EFCP_UserProfileVersion0 {
	
	private static final String TAG = "EFCP_GoalsVersion0";
	
	private static final Logger L = new Logger(TAG);
	
	public static final int VERSION_CODE = 0;
	
	public static int getLength() {
		return 7;
	}
	
	public static void encode(UserProfile userProfile, byte[] data, int offset) {
		// A height of 1.75 m gives 175 cm, sent as 75; heights from 1.00 m to 3.55 m fit the byte.
		int heightCm = (int) (100.0f * userProfile.getHeightMetres() + 0.5) - 100; // cm - 100 units
		if (heightCm < 0 || heightCm > 0xff)
			throw new IllegalArgumentException("Can't encode height " + userProfile.getHeightMetres());
		
		// A weight of 70.34 kg rounds to 703.
		int weight100g = (int)(10.0f * userProfile.getWeightKg() + 0.5); // 100g units
		if (weight100g < 0 || weight100g > 0xffff)
			throw new IllegalArgumentException("Can't encode weight " + userProfile.getWeightKg());
		
		int day = userProfile.getDateOfBirth().get(Calendar.DAY_OF_MONTH); // day 1..31
		// Calendar months count from zero, so one is added to send 1 to 12.
		int month = userProfile.getDateOfBirth().get(Calendar.MONTH) - Calendar.JANUARY + 1; // month 1..12
		// Only birth years from 1900 to 2155 fit the byte.
		int year = userProfile.getDateOfBirth().get(Calendar.YEAR) - 1900; // Year 0 = 1900
		if (year < 0 || year > 0xff) 
			throw new IllegalArgumentException("Can't encode year of birth " + userProfile.getDateOfBirth().get(Calendar.YEAR));
		
		int sex = userProfile.getBiologicalSex().getCode(); // biological sex code
		
		data[offset + 0] = (byte) heightCm;
		System.arraycopy(Encode.uint16_LE(weight100g), 0, data, offset + 1, 2);
		data[offset + 3] = (byte) day;
		data[offset + 4] = (byte) month;
		data[offset + 5] = (byte) year;
		data[offset + 6] = (byte) sex;
	}
	
	public static UserProfile decode(Decoder decoder) {
		UserProfile userProfile = null;
		
		int height100cm = decoder.uint8();
		int weight100g = decoder.uint16();
		int day = decoder.uint8();
		int month = decoder.uint8();
		int year = decoder.uint8();
		int gender = decoder.uint8();
		
		// Reverses encode's units, so 75 decodes to 1.75 m and 703 to 70.3 kg.
		float heightMetres = (height100cm + 100) * 0.01f;
		float weightKg = (0.1f * weight100g);
		int dob_year = 1900 + year;
		// Converts back to Calendar's zero-based month.
		int dob_month = (month + Calendar.JANUARY - 1);
		int dob_day = day; // day 1..31
		Calendar dateOfBirth = new GregorianCalendar(dob_year, dob_month, dob_day);
		
		// An unknown code is logged and makes the whole result null.
		BiologicalSex biologicalSex = BiologicalSex.fromCode(gender);
		if (biologicalSex == null)
			L.e("decode invalid biological sex " + gender);
		else
			userProfile = new UserProfile(heightMetres, weightKg, dateOfBirth, biologicalSex);

		return userProfile;
	}
	
}
