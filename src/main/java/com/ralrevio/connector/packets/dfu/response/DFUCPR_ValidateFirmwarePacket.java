/*
 * Supplies the validate-firmware request as a single op code byte and wraps the device's raw
 * command response, whose success toString reports.
 */
package com.ralrevio.connector.packets.dfu.response;

public class DFUCPR_ValidateFirmwarePacket extends DFUCPR_Packet {

	/**
	 * The request is the VALIDATE_FIRMWARE op code alone, with no parameters.
	 */
	public static byte encodeRequest() {
		return DFUCP_OpCode.VALIDATE_FIRMWARE.getCode();
	}

	public DFUCPR_ValidateFirmwarePacket(byte[] cmdResponse) {
		super(Type.DFUCPR_ValidateFirmwarePacket, cmdResponse);
	}

	@Override
	public String toString() {
		return "DFUCPR_ValidateFirmwarePacket [successfull()=" + successfull() + "]";
	}
}
