/*
 * Supplies the start-DFU request as a single op code byte and wraps the raw command response,
 * whose success toString reports.
 */
package com.ralrevio.connector.packets.dfu.response;

public class DFUCPR_StartDfuPacket extends DFUCPR_Packet {

	/**
	 * The request is the START_DFU op code alone, with no parameters.
	 */
	public static byte encodeRequest() {
		return DFUCP_OpCode.START_DFU.getCode();
	}

	public DFUCPR_StartDfuPacket(byte[] cmdResponse) {
		super(Type.DFUCPR_StartDfuPacket, cmdResponse);
	}

	@Override
	public String toString() {
		return "DFUCPR_StartDfuPacket [successfull()=" + successfull() + "]";
	}
}
