/*
 * Converts daily goals to and from a fixed seven-byte version-0 record. Steps, distance in 100 m
 * units and calories are 16-bit fields, followed by sleep in tenths of an hour as one byte. encode
 * writes into a caller's buffer at an offset, and decode reads the fields in the same order from a
 * Decoder.
 */
package com.ralrevio.connector.packets.efcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.EchoFitUserSettings;

class EFCP_GoalsVersion0 {
	
	private static final String TAG = "EFCP_GoalsVersion0";
	
	private static final Logger L = new Logger(TAG);
	
	public static final int VERSION_CODE = 0;
	
	public static int getLength() {
		return 7;
	}
	public static void encode(EchoFitUserSettings.Goals goals, byte[] data, int offset) {
		int dailySteps = goals.getDailySteps();
		if (dailySteps < 0 || dailySteps > 0xffff)
			throw new IllegalArgumentException("Can't encode daily steps " + goals.getDailySteps());
		
		// Distance is rounded to the nearest 100 m, so 5050 m is sent as 51 and decodes back as
		// 5100 m; the value is also logged.
		float f = goals.getDailyDistanceMetres() / 100.0f;
		L.e("ori_dist=" + f);
		int dailyDistanceMetres = Math.round(goals.getDailyDistanceMetres() / 100.0f);
		L.e("distance=" + dailyDistanceMetres);
		if (dailyDistanceMetres < 0 || dailyDistanceMetres > 0xffff)
			throw new IllegalArgumentException("Can't encode daily distance " + goals.getDailyDistanceMetres());
		
		int dailyCalories = goals.getDailyCalories();
		if (dailyCalories < 0 || dailyCalories > 0xffff)
			throw new IllegalArgumentException("Can't encode daily calories " + goals.getDailyCalories());
		
		// Sleep is rounded to tenths, so 7.46 h becomes 75; the byte limit caps it at 25.5 h.
		int dailySleepHours = (int)(10 * goals.getDailySleepHours() + 0.5); // 0.1hr units
		if (dailySleepHours < 0 || dailySleepHours > 0xff)
			throw new IllegalArgumentException("Can't encode daily sleep " + goals.getDailySleepHours());
		
		// The caller's array must hold seven bytes from offset, matching getLength.
		System.arraycopy(Encode.uint16_LE(dailySteps), 0, data, offset + 0, 2);
		System.arraycopy(Encode.uint16_LE(dailyDistanceMetres), 0, data, offset + 2, 2);
		System.arraycopy(Encode.uint16_LE(dailyCalories), 0, data, offset + 4, 2);
		data[offset + 6] = (byte) dailySleepHours;
	}
	
	public static EchoFitUserSettings.Goals decode(Decoder decoder) {
		int dailySteps = decoder.uint16();
		int dailyDistanceMetres = 100 * decoder.uint16(); // 100m units
		int dailyCalories = decoder.uint16();
		// Steps and calories come back exactly, but distance and sleep only to their unit, so
		// decoding an encoded value can differ from the input.
		int dailySleepHours = decoder.uint8();

		EchoFitUserSettings.Goals goals = new EchoFitUserSettings.Goals(
			dailySteps,
			dailyDistanceMetres,
			dailyCalories,
			dailySleepHours * 0.1f
		);
		
		return goals;
	}
	
}
