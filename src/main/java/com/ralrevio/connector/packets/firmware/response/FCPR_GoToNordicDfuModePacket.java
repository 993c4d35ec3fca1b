/*
 * Wraps the firmware's reply to a go-to-Nordic-DFU-mode command. The parent FCPR_Packet interprets
 * the bytes, and toString reports successfull().
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.connector.packets.Packet;

/**
 * Response to GOTO_NORDIC_DFU_MODE: byte 0 op code, byte 1 response code.
 */
public class FCPR_GoToNordicDfuModePacket extends FCPR_Packet {

	public FCPR_GoToNordicDfuModePacket(byte[] pData) {
		super(Packet.Type.FCPR_GoToNordicDfuModePacket, pData);
	}

	@Override
	public String toString() {
		return "FCPR_GoToNordicDfuModePacket [successfull()=" + successfull() + "]";
	}

}
