/*
 * Parses a receipt notification whose first four bytes carry the count of image bytes the device
 * reports having received.
 */
package com.ralrevio.connector.packets.dfu;

import com.ralrevio.connector.util.Convert;

public class DFUCP_ReceiptNotificationPacket extends DFUCP_Packet {

	private final long mReportedBytesReceived;

	public DFUCP_ReceiptNotificationPacket(byte[] cmdResponse) {
		super(Type.DFUCP_ReceiptNotificationPacket);

		int offset = DFUCP_RECEIPT_NOTIFICATION_PARAMS_OFFSET;

		// The offset++ arguments are evaluated left to right, so bytes 0 to 3 are passed in order.
		// An array shorter than four bytes throws ArrayIndexOutOfBoundsException.
		mReportedBytesReceived = Convert.decode4Bytes(cmdResponse[offset++], cmdResponse[offset++],
				cmdResponse[offset++], cmdResponse[offset++]);
	}

	public long getReportedBytesReceived() {
		return mReportedBytesReceived;
	}

	@Override
	public String toString() {
		return "DFUCP_ReceiptNotificationPacket [mReportedBytesReceived=" + mReportedBytesReceived + "]";
	}

}
