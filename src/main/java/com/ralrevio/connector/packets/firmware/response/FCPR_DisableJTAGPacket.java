/*
 * Wraps the firmware's reply to a disable-JTAG command. The parent FCPR_Packet interprets the
 * bytes, and toString reports successfull().
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.connector.packets.Packet;

/**
 * Response to DISABLE_JTAG: byte 0 op code, byte 1 response code.
 */
public class FCPR_DisableJTAGPacket extends FCPR_Packet {

	public FCPR_DisableJTAGPacket(byte[] pData) {
		super(Packet.Type.FCPR_DisableJTAGPacket, pData);
	}

	@Override
	public String toString() {
		return "FCPR_DisableJTAGPacket [successfull()=" + successfull() + "]";
	}

}
