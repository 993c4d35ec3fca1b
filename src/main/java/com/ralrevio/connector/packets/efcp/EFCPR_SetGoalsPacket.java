/*
 * Holds the response to a Set Goals request, keeping only its response code. It builds the request
 * from the op code, a zero byte, and the goals written by EFCP_GoalsVersion0.
 */
package com.ralrevio.connector.packets.efcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.EchoFitUserSettings;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to a Set Goals request.
 */
public class EFCPR_SetGoalsPacket extends EFCPR_Packet {

	public EFCPR_SetGoalsPacket(EFCP_RspCode rspCode, Decoder p) {
		super(Packet.Type.EFCPR_SetGoalsPacket, rspCode);
	}
	
	public static byte[] encodeRequest(EchoFitUserSettings.Goals goals) {
		// Two header bytes plus the fixed goals record; the record is written from offset 2 after
		// the zero byte.
		byte[] packet = new byte[2+EFCP_GoalsVersion0.getLength()];
		packet[0] = EFCP_OpCode.SetGoals.getCode();
		packet[1] = 0x00;
		EFCP_GoalsVersion0.encode(goals, packet, 2);
		return packet;
	}

	@Override
	public String toString() {
		return "EFCPR_SetGoalsPacket [getRspCode()=" + getRspCode() + "]";
	}
	

}
