/*
 * Wraps the firmware's reply to a disable-debug command and supplies the request byte. FCPR_Packet
 * handles the byte array, and successfull() reflects the response code.
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.FCP_Packet;

/**
 * Response to DISABLE_DEBUG: byte 0 op code, byte 1 response code.
 */
public class FCPR_DisableDebugPacket extends FCPR_Packet {

	public FCPR_DisableDebugPacket(byte[] pData) {
		super(Packet.Type.FCPR_DisableDebugPacket, pData);
	}

	@Override
	public String toString() {
		return "FCPR_DisableDebugPacket [successfull()=" + successfull() + "]";
	}

	/**
	 * The request is the DISABLE_DEBUG op code alone, with no parameters.
	 */
	public static byte encodeRequest() {
		// Returns a bare byte rather than an array, so the caller builds the outgoing buffer.
		return FCP_Packet.FCP_OpCode.DISABLE_DEBUG.getCode();
	}

}
