/*
 * Stateless static helpers for Bluetooth LE sensor data: unit conversions, widening signed bytes
 * and shorts to unsigned values, splitting and building 16-bit values, moving between 16-bit
 * prefixes and full 128-bit UUID strings, hex formatting, bit-field extraction and rough calorie
 * estimates. The only shared state is the logger, so the methods can be called in any order. The
 * UUID helpers all read the four hex digits at string indexes 4 to 7, and the characteristic
 * lookup combines that substring with the prefix comparison.
 */
package com.ralrevio.connector.util;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;

import com.ralrevio.common.log.Logger;

import java.util.List;
import java.util.UUID;

/**
 * Utility Class
 */
public final class WFUtility {

	private static final Logger L = new Logger(WFUtility.class);

	public static final float KILOGRAMS_PER_POUND = 0.453592f;

	public static final float POUNDS_PER_KILOGRAM = 2.20462f;

	public static final double METERS_PER_MILE = 1609.344d;

	public static final double MILES_PER_KILOMETER = 0.621371192d;

	public static final double FEET_PER_METER = 3.2808399d;

	public static final float METERS_PER_SECOND_TO_KM_PER_HOUR = 3.6f;

	// ============================================================================================

	public static double metersToMiles(double meters) {
		// The literal is 1 / 1609.344, so 1609.344 meters gives 1.0 mile, matching
		// METERS_PER_MILE.
		final double retVal = meters * 0.0006213711922373339;
		return retVal;
	}

	public static double metersToFeet(double meters) {
		return meters * FEET_PER_METER;
	}

	public static double kilometersToMiles(double kilometers) {
		return kilometers * MILES_PER_KILOMETER;
	}

	public static float kilogramsToPounds(float kilograms) {
		return kilograms * POUNDS_PER_KILOGRAM;
	}

	public static float poundsToKilograms(float pounds)
	{
		return pounds * KILOGRAMS_PER_POUND;
	}

	// ============================================================================================

	public static short UCHAR(byte val) {
		// Masking after widening drops the sign extension: (byte) 0xF0 gives 240 rather than -16.
		final short retVal = (short) ((short) val & 0x00ff);
		return retVal;
	}

	public static short UCHAR(short val) {
		final short retVal = (short) (val & 0x00ff);
		return retVal;
	}

	public static int USHORT(short val) {
		// (short) 0xFFFF is -1 as a short and becomes 65535 here.
		final int retVal = (int) val & 0x0000ffff;
		return retVal;
	}

	public static int USHORT(int val) {
		final int retVal = val & 0x0000ffff;
		return retVal;
	}

	public static int USHORT(byte val) {
		// Only 8 bits are kept, so this returns 0 to 255, the same as UBYTE.
		final int retVal = (int) val & 0x000000FF;

		return retVal;
	}

	public static long ULONG(int val) {
		// ULONG(-1) gives 4294967295, since the mask keeps only the low 32 bits.
		final long retVal = (long) val & 0x00000000ffffffffL;
		return retVal;
	}

	public static long ULONG(byte val) {
		final long retVal = (long) val & 0x00000000000000FFL;
		return retVal;
	}

	public static int UBYTE(byte val) {
		final int retVal = (int) val & 0xFF;
		return retVal;
	}

	public static int UINT(byte val) {
		return val & 0x00000000000000FF;
	}

	public static byte USHORT_LSB(short val) {
		return (byte) (val & 0x00ff);
	}

	public static byte USHORT_MSB(short val) {
		// For 0x1234 this returns 0x12; the mask removes the bits the arithmetic shift copies from
		// the sign.
		return (byte) ((val >> 8) & 0xff);
	}

	public static short MAKE_USHORT(byte ucLSB, byte ucMSB) {
		// MAKE_USHORT(0x34, 0x12) gives 0x1234. The result is a signed short, so values from
		// 0x8000 come out negative unless passed through USHORT.
		return (short) (((short) ucLSB & 0x00ff) | (((short) ucMSB << 8) & 0xff00));
	}

	// ============================================================================================

	public static int toInt(char c) {
		int retVal = 0;
		// Only digits and lowercase a to f are accepted; 'A' is logged and yields 0, the same as
		// '0'.
		if (c >= '0' && c <= '9')
			retVal = c - '0';
		else if (c >= 'a' && c <= 'f')
			retVal = c - 'a' + 10;
		else {
			L.d("char to int logic is WRONG");
		}

		return retVal;
	}

	// ============================================================================================

	/**
	 * There is a standard 2 byte UUID that starts at 0000x000-0000-1000-8000-00805F9B34FB . Pass 16 bytes UUID, get 2 bytes BT short
	 * value(unsigned int)
	 */
	public static int getUuidPrefix(UUID uuid) {
		final int retVal = getUuidPrefix(uuid.toString());
		return retVal;
	}

	public static int getUuidPrefix(String fullUuid) {
		// In "0000180d-0000-1000-8000-00805f9b34fb" indexes 4 to 7 are "180d", which parses as hex
		// to 6157. Input shorter than 8 characters throws StringIndexOutOfBoundsException.
		final String uuidPrefix = fullUuid.substring(4, 8);
		return Integer.parseInt(uuidPrefix, 16);
	}

	/**
	 * There is a standard 2 byte UUID that starts at 0000x000-0000-1000-8000-00805F9B34FB . Pass 16 bytes UUID, get 2 byte BT string
	 * value (lowercase hex form)
	 */
	public static String getUuidPrefixString(UUID uuid) {
		final String retVal = getUuidPrefixString(uuid.toString());
		return retVal;
	}

	public static String getUuidPrefixString(String fullUuid) {
		final String uuidPrefixStr = fullUuid.substring(4, 8);
		return uuidPrefixStr;
	}

	// ============================================================================================

	public static String getHexString(byte[] data) {
		// A null array yields an empty string rather than an exception.
		if (data != null) {
			final StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < data.length; i++) {
				// A single space separates bytes and a second space is added before every eighth
				// byte, so nine bytes print as eight pairs, two spaces, then the ninth.
				if (i > 0) {
					hexString.append(" ");
					if (i % 8 == 0)
						hexString.append(" ");
				}
				hexString.append(String.format("%02X", UBYTE(data[i])));
			}
			return hexString.toString();
		} else
			return "";
	}

	// ============================================================================================

	public static UUID uuidFromPrefix(String prefix) {
		// Non-hex text throws NumberFormatException.
		final int prefixAsInt = Integer.parseInt(prefix, 16);
		return uuidFromPrefix(prefixAsInt);
	}

	public static UUID uuidFromPrefix(int prefix) {
		final String uuidString = toUuid128StringFormat(prefix);
		final UUID uuid = UUID.fromString(uuidString);
		return uuid;
	}

	public static String[] parcelUuidsToStringArray(ParcelUuid[] parcelUuids) {
		final String[] uuids;
		if (parcelUuids == null) {
			uuids = new String[0];
		} else {
			uuids = new String[parcelUuids.length];
			for (int i = 0; i < parcelUuids.length; ++i) {
				uuids[i] = parcelUuids[i].toString();
			}
		}
		return uuids;
	}

	public static String toUuid128StringFormat(int intPrefix) {
		// toHexString gives lowercase digits with no zero padding, so a prefix of 0x2A gives "2a"
		// and the first group then has only six digits.
		final String prefixString = Integer.toHexString(intPrefix);
		final String retVal = "0000" + prefixString + "-0000-1000-8000-00805f9b34fb";
		return retVal;
	}

	public static String toUuid16StringFormat(int intPrefix) {
		// 0x2A37 gives "2a37"; smaller values give fewer than four digits.
		final String prefixString = Integer.toHexString(intPrefix);
		final String retVal = "" + prefixString;
		return retVal;
	}

	// ============================================================================================

	/**
	 * 
	 * @param data
	 *            mentioned data array
	 * @param nBits
	 *            number of bits(ex: to get 8 bits, specify as "8")
	 * @param startBit
	 *            the bit index(starts from 0, should exist in the given data)
	 * @return an integer value built from the requested bit range
	 */
	public static long getBitValue(byte[] data, int nBits, int startBit) {
		int result = 0;
		final int startByte = startBit / 8;
		// Reads from the byte that holds startBit to the byte that holds the last bit; 12 bits
		// from bit 4 read 2 bytes. The range must lie inside data, or the index throws.
		final int totalBytes = (startBit % 8 + nBits + 7) / 8;
		// Counting starts at the first bit of startByte, so lower bits in that byte are stepped
		// over by the range check below.
		int currentBit = (startByte * 8);

		for (int i = startByte; i < startByte + totalBytes; i++) {
			final byte currentByte = data[i];
			int mask = 1;
			// The mask moves from bit 0 to bit 7, one pass per bit of the byte.
			while (mask < 256) {
				if (currentBit >= startBit && currentBit < startBit + nBits) {
					// Bytes combine least significant first: {0x34, 0x12} with nBits 16 and
					// startBit 0 gives 0x1234, and with nBits 8 and startBit 4 gives 0x23. The &
					// promotes the byte to int, and only the masked bit survives, so sign
					// extension never enters the sum. The shift moves startBit down to bit 0.
					final int valueFromBit = (currentByte & mask) << ((i - startByte) * 8) >>> (startBit % 8);
					result += valueFromBit;
				}
				mask = mask << 1;
				currentBit++;
			}
		}
		return result;
	}

	// ============================================================================================

	public static BluetoothGattCharacteristic getCharacteristicFromServiceByPrefix(BluetoothGattService service,
			int prefix) {
		final List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
		BluetoothGattCharacteristic retVal = null;

		// look for matching char
		for (BluetoothGattCharacteristic characteristic : characteristics) {
			UUID thisUUID = characteristic.getUuid();

			final String thisPrefix = WFUtility.getUuidPrefixString(thisUUID.toString());
			final boolean isMatch = isUUIDPrefixMatch(thisPrefix, prefix);

			if (isMatch) {
				retVal = characteristic;
				break;
			}
		}

		return retVal;
	}

	public static short[] byteToShortArray(byte[] startArray) {
		// The bytes are decoded as text with the platform's default charset, and each pair of hex
		// characters becomes one value: "1a2f" gives {26, 47}. An odd character count makes the
		// second read run past the end and throw.
		final String s = new String(startArray);
		final char[] arr = s.toCharArray();

		short[] resultArray = new short[arr.length / 2];
		int j = 0;
		for (int i = 0; i < arr.length;) {
			resultArray[j++] = (short) (charToInt(arr[i++]) * 16 + charToInt(arr[i++]));
		}
		return resultArray;
	}

	/**
	 * Same rules as toInt: uppercase or other characters are logged and count as 0.
	 */
	private static int charToInt(char c) {
		int retVal = 0;
		if (c >= '0' && c <= '9')
			retVal = c - '0';
		else if (c >= 'a' && c <= 'f')
			retVal = c - 'a' + 10;
		else {
			L.d("char to int logic is WRONG");
		}

		return retVal;
	}

	// ============================================================================================

	public static int getCharacteristicShort(BluetoothGattCharacteristic c, int position) {
		final int retVal = getCharacteristicShort(c, position, 0);
		return retVal;
	}

	public static int getCharacteristicShort(BluetoothGattCharacteristic c, int position, int offset) {
		final byte[] data = c.getValue();
		int retVal = 0;

		// The length check needs at least position + offset + 2 bytes.
		if (data.length > (position + offset + 1)) {
			// The read value is not stored; this method always returns 0
			c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + offset);
		}

		return retVal;
	}

	// ============================================================================================

	public static boolean isUUIDPrefixMatch(String uuidSubString, int prefix) {
		// The comparison ignores case but not padding; 0x180D matches "180D" or "180d", while 0x2A
		// gives "2a" and cannot equal a four-character substring.
		return (uuidSubString.equalsIgnoreCase(Integer.toHexString(prefix)));
	}

	// ============================================================================================

	public static byte[] mergeByteArray(byte[] oldValue, byte[] newValue) {
		// Overlapping bytes are ORed and the longer array's tail is copied as is: {0x01, 0x02}
		// with {0x10} gives {0x11, 0x02}.
		final byte[] result = new byte[Math.max(oldValue.length, newValue.length)];
		for (int i = 0; i < (result.length); i++) {
			if (i < oldValue.length) {
				result[i] = oldValue[i];
			}
			if ((i + 1) <= newValue.length) {
				result[i] = (byte) (result[i] | newValue[i]);
			}
		}
		return result;
	}

	// ============================================================================================

	public static String byteArrayToHexString(byte[] bytes) {

		final StringBuilder sb = new StringBuilder();
		for (byte value : bytes) {
			// The & 0xff keeps negative bytes to two lowercase digits: -1 prints as "ff".
			sb.append(String.format("%02x", value & 0xff));
		}

		return sb.toString();
	}

	// ============================================================================================

	public static String printBoolean(boolean value) {
		return value ? "true" : "false";
	}

	// ============================================================================================

	public static double getCaloriesRunning(int workoutTimeSeconds, short weightlbs, float avgSpeedMPH) {

		// 6 mph gives 6 * 3600 / 1609.344, about 13.42, which falls in the top tier.
		final float speedFactor = (float) ((avgSpeedMPH * 3600.0f) / WFUtility.METERS_PER_MILE);
		// Division by 2.20462262 turns pounds into kilograms, and the short cast truncates: 150 lb
		// gives 68.
		final short weight = (short) (weightlbs / 2.20462262);
		float caloriesPerMinute = 0;

		if (speedFactor < 2) {
			caloriesPerMinute = 0.01f;
		} else if (speedFactor >= 2 && speedFactor < 4) {
			caloriesPerMinute = 0.04f;
		} else if (speedFactor >= 4 && speedFactor < 6) {
			caloriesPerMinute = 0.079f;
		} else if (speedFactor >= 6 && speedFactor < 10) {
			caloriesPerMinute = 0.079f;
		} else if (speedFactor >= 10 && speedFactor < 12) {
			caloriesPerMinute = 0.10f;
		} else if (speedFactor >= 12) {
			caloriesPerMinute = 0.13f;
		}

		// 30 minutes at 6 mph for 150 lb gives 0.13 * 30 * 68 = 265.2.
		final double caloriesBurned = (caloriesPerMinute * (workoutTimeSeconds / 60.0)) * weight;
		return caloriesBurned;
	}

	// ============================================================================================

	public static float getCaloriesCyclingFromPower(int workoutTimeSeconds, float powerAverageWorkout) {
		// Seconds times watts is joules, so dividing by 1000 gives kilojoules: 3600 s at 200 W
		// gives 720.
		final float retVal = ((((float) workoutTimeSeconds) * powerAverageWorkout) / 1000);
		return retVal;
	}

	public static float getCaloriesCyclingFromSpeed(int workoutTimeSeconds, float avgSpeedMPH) {
		// Speed converted to meters per sec
		final float speedMetersPerSecond = avgSpeedMPH * 0.44704f;

		// hardcoded, cyclist weight in kg
		final float cyclistWeight = 69.78f;
		// workout time in mins
		final float retVal = (((0.2581f * speedMetersPerSecond * speedMetersPerSecond * speedMetersPerSecond) + (3.509f * speedMetersPerSecond)) / cyclistWeight)
				* (workoutTimeSeconds / (float) 60.0);

		return retVal;
	}

	// ============================================================================================

}
