/*
 * Supplies the single op code byte of the receive-firmware-image request and wraps the raw command
 * response the device returns, whose success toString reports.
 */
package com.ralrevio.connector.packets.dfu.response;

public class DFUCPR_RecieveFirmwareImagePacket extends DFUCPR_Packet {

	/**
	 * The request is the RECEIVE_FIRMWARE_IMAGE op code alone, with no parameters.
	 */
	public static byte encodeRequest() {
		return DFUCP_OpCode.RECEIVE_FIRMWARE_IMAGE.getCode();
	}

	public DFUCPR_RecieveFirmwareImagePacket(byte[] cmdResponse) {
		super(Type.DFUCPR_RecieveFirmwareImagePacket, cmdResponse);
	}

	@Override
	public String toString() {
		return "DFUCPR_RecieveFirmwareImagePacket [successfull()=" + successfull() + "]";
	}
}
