/*
 * Parses the reply to a product id request, taking the id from the first two bytes of the
 * response.
 */
package com.ralrevio.connector.packets.dfu;

import com.ralrevio.connector.util.Convert;

public class DFUCP_RequestProductIdPacket extends DFUCP_Packet {

	private final int mProductId;

	public DFUCP_RequestProductIdPacket(byte[] commandResponse) {
		super(Type.DFUCP_RequestProductIdPacket);

		int offset = 0;

		// A response shorter than two bytes throws ArrayIndexOutOfBoundsException here.
		mProductId = Convert.decode2Bytes(commandResponse[offset++], commandResponse[offset++]);
	}

	public int getProductId() {
		return mProductId;
	}

	@Override
	public String toString() {
		return "DFUCP_RequestProductIdPacket [mProductId=" + mProductId + "]";
	}

}
