/*
 * Holds the response to a Set User Profile request, keeping only its response code. encodeRequest
 * lays out the op code, a zero byte, and the profile encoded by EFCP_UserProfileVersion0 from
 * offset 2.
 */
package com.ralrevio.connector.packets.efcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.EchoFitUserSettings;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to a Set User Profile request.
 */
public class EFCPR_SetUserProfilePacket extends EFCPR_Packet {


	/**
	 * Nothing is read from p; this response keeps no data beyond the response code.
	 */
	public EFCPR_SetUserProfilePacket(EFCP_RspCode rspCode, Decoder p) {
		super(Packet.Type.EFCPR_SetUserProfilePacket, rspCode);
	}
	
	public static byte[] encodeRequest(EchoFitUserSettings.UserProfile userProfile) {
		// The buffer is sized to the two header bytes plus the fixed profile record length, so the
		// record must fit exactly from offset 2.
		byte[] packet = new byte[2+EFCP_UserProfileVersion0.getLength()];
		packet[0] = EFCP_OpCode.SetUserProfile.getCode();
		packet[1] = 0x00;
		EFCP_UserProfileVersion0.encode(userProfile, packet, 2);
		return packet;
	}

	@Override
	public String toString() {
		return "EFCPR_SetUserProfilePacket [getRspCode()=" + getRspCode() + "]";
	}

}
