/*
 * Builds the four-byte size request and parses the device's reply, which carries the image size
 * after the two-byte response header.
 */
package com.ralrevio.connector.packets.dfu.response;

import com.ralrevio.connector.util.Convert;

public class DFUCPR_ReportReceivedSizePacket extends DFUCPR_Packet {

	/**
	 * Writes the size least significant byte first and keeps only its low 32 bits, so 0x01020304
	 * becomes 04 03 02 01.
	 */
	public static byte[] encodeRequest(long imageSize) {

		byte[] bytes = new byte[4];
		int idx = 0;

		bytes[idx++] = (byte) (imageSize >> 0);
		bytes[idx++] = (byte) (imageSize >> 8);
		bytes[idx++] = (byte) (imageSize >> 16);
		bytes[idx++] = (byte) (imageSize >> 24);
		
		return bytes;
	}
	
	private final long mReportedImageSize;

	public DFUCPR_ReportReceivedSizePacket(byte[] cmdResponse) {
		super(Type.DFUCPR_ReportReceivedSizePacket, cmdResponse);

		// Skips the answered op code and the response code, so the size is read from bytes 2 to 5.
		int offset = DFUCP_RESPONSE_PARAMS_OFFSET;

		mReportedImageSize = Convert.decode4Bytes(cmdResponse[offset++], cmdResponse[offset++], cmdResponse[offset++],
				cmdResponse[offset++]);
	}

	public long getReportedImageSize() {
		return mReportedImageSize;
	}

	@Override
	public String toString() {
		return "DFUCPR_ReportReceivedSizePacket [mReportedImageSize=" + mReportedImageSize + ", successfull()="
				+ successfull() + "]";
	}
}
