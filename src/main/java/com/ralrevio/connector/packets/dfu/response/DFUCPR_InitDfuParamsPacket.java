/*
 * Supplies the single op code byte of the init-DFU-params request and wraps the device's raw
 * command response, whose success toString reports.
 */
package com.ralrevio.connector.packets.dfu.response;

public class DFUCPR_InitDfuParamsPacket extends DFUCPR_Packet {

	/**
	 * The request is the INIT_DFU_PARAMS op code alone, with no parameters.
	 */
	public static byte encodeRequest() {
		return DFUCP_OpCode.INIT_DFU_PARAMS.getCode();
	}

	public DFUCPR_InitDfuParamsPacket(byte[] cmdResponse) {
		super(Type.DFUCPR_InitDfuParamsPacket, cmdResponse);
	}

	@Override
	public String toString() {
		return "DFUCPR_InitDfuParamsPacket [successfull()=" + successfull() + "]";
	}
}
