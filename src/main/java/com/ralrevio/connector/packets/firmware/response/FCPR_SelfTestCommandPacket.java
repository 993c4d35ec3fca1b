/*
 * Wraps the response to a self-test command by passing the raw bytes and its own packet type to
 * FCPR_Packet; toString reports only what successfull() returns.
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.connector.packets.Packet;

/**
 * Response to SELF_TEST_COMMAND: byte 0 op code, byte 1 response code.
 */
public class FCPR_SelfTestCommandPacket extends FCPR_Packet {

	public FCPR_SelfTestCommandPacket(byte[] pData) {
		super(Packet.Type.FCPR_SelfTestCommandPacket, pData);
	}

	@Override
	public String toString() {
		return "FCPR_SelfTestCommandPacket [successfull()=" + successfull() + "]";
	}

}
