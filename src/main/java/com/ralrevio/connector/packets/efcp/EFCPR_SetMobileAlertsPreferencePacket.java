package com.ralrevio.connector.packets.efcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.EchoFitUserSettings;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to a Set Mobile Alerts Preference request.
 */
public class EFCPR_SetMobileAlertsPreferencePacket extends EFCPR_Packet {

	// This is just a placeholder. We don't need any information from it.
	public EFCPR_SetMobileAlertsPreferencePacket(EFCP_RspCode rspCode, Decoder p) {
		super(Packet.Type.EFCPR_SetMobileAlertsPreferencePacket, rspCode);
	}

	/**
	 * Always two bytes: the op code, then the preference code. Only the low 8 bits of getCode()
	 * are sent.
	 */
	public static byte[] encodeRequest(EchoFitUserSettings.MobileAlertsPreference mobileAlerts) {
		byte[] packet = new byte[2];
		packet[0] = EFCP_OpCode.SetMobileAlertsPreference.getCode();
		packet[1] = (byte) mobileAlerts.getCode();
		return packet;
	}

	@Override
	public String toString() {
		return "EFCPR_SetMobileAlertsPreferencePacket [getRspCode()="
				+ getRspCode() + "]";
	}
	

}
