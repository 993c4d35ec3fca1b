/*
 * Marks a firmware self-test info message by packet type so it can be routed. The packet holds no
 * fields, and toString prints an empty body.
 */
package com.ralrevio.connector.packets.firmware;

import com.ralrevio.connector.packets.Packet;

/**
 * <P>
 * Self test info packet sent by the firmware (op code SELF_TEST_INFO). No caller reads its
 * payload, so nothing is decoded.
 * 
 *
 */
public class FCP_SelfTestInfoPacket extends FCP_Packet {

	/** construct our packet message */
	public FCP_SelfTestInfoPacket(final byte[] pData) {
		super(Packet.Type.FCP_SelfTestInfoPacket);
	}

	@Override
	public String toString() {
		return "FCP_SelfTestInfoPacket []";
	}

}
