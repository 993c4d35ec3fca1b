/*
 * Static helpers that format bytes as uppercase hex and build unsigned little-endian integers from
 * one to four bytes, masking each byte with 0xFF so sign extension never enters the result.
 */
package com.ralrevio.connector.util;

public class Convert {

	public static String byteToHexString(byte b) {
		return String.format("%02X", b);
	}
	
	public static String bytesToHexString(byte[] bytes) {
		if (bytes != null) {
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Every byte is followed by a comma, including the last, so {0x0A, 0xFF} gives
				// "0A,FF,".
				sb.append(byteToHexString(b)).append(",");
			}
			return sb.toString();
		}
		return "null";
	}

	public static int decode1Byte(byte byte0) {
		int v = ( byte0 & 0xFF) << 0;
		return v;
	}

	public static int decode2Bytes(byte byte0_lsb, byte byte1_msb) {
		int v = ((byte0_lsb & 0xFF) << 0) |
				((byte1_msb & 0xFF) << 8);
		return v;
	}
	
	public static long decode3Bytes(byte byte0_lsb, byte byte1, byte byte2_msb) {
		long v = ((byte0_lsb & 0xFF) << 0 ) | 
				((byte1 & 0xFF) << 8 ) | 
				((byte2_msb & 0xFF) << 16);
		return v;
	}

	public static long decode4Bytes(byte byte0_lsb, byte byte1, byte byte2, byte byte3_msb) {
		long v = ((byte0_lsb & 0xFF) <<  0) | 
				((byte1 & 0xFF) << 8) | 
				((byte2 & 0xFF) << 16) | 
				((long) (byte3_msb & 0xFF) << 24);
		return v;
	}
	
}
