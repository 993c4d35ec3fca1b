/*
 * Parses control-point response payloads, which share one layout: byte 0 names the op code being
 * answered, byte 1 is the response code, and parameters start at byte 2. create picks the subclass
 * from byte 0. The base constructor decodes byte 1, so every subclass reports its outcome through
 * successfull(). Subclasses read their own parameters from DFUCP_RESPONSE_PARAMS_OFFSET onward.
 */
package com.ralrevio.connector.packets.dfu.response;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.dfu.DFUCP_Packet;

public abstract class DFUCPR_Packet extends DFUCP_Packet {

	private final static Logger L = new Logger(DFUCPR_Packet.class);

	public static DFUCPR_Packet create(byte[] cmdResponse) {

		DFUCPR_Packet packet = null;
		DFUCP_OpCode opCode = DFUCP_OpCode.fromCode(cmdResponse[DFUCP_RESPONSE_TO_OPCODE_OFFSET]);

		switch (opCode) {

		case INIT_DFU_PARAMS:
			packet = new DFUCPR_InitDfuParamsPacket(cmdResponse);
			break;

		case RECEIVE_FIRMWARE_IMAGE:
			packet = new DFUCPR_RecieveFirmwareImagePacket(cmdResponse);
			break;

		case REPORT_RECEIVED_SIZE:
			packet = new DFUCPR_ReportReceivedSizePacket(cmdResponse);
			break;

		case START_DFU:
			packet = new DFUCPR_StartDfuPacket(cmdResponse);
			break;

		case VALIDATE_FIRMWARE:
			packet = new DFUCPR_ValidateFirmwarePacket(cmdResponse);
			break;

		// Other op codes, including an unknown byte mapped to NULL, are logged and give a null
		// packet.
		default:
			L.e("create unexpected FCPR op code", opCode);
			break;
		}

		return packet;
	}

	protected enum DFUCPR_RspCode {
		CRC_ERROR(0x05), 
		INVALID_STATE(0x02), 
		NOT_SUPPORTED(0x03), 
		NULL(0x00), 
		OPERATION_FAILED(0x06), 
		SIZE_EXCEEDS_LIMIT(0x04), 
		SUCCESS(0x01), 
		UNSPECIFIED_ERROR(0xff);

		private final static DFUCPR_RspCode[] VALUES = DFUCPR_RspCode.values();

		/**
		 * The constructor narrowed 0xff to byte -1, so a received 0xff byte still matches
		 * UNSPECIFIED_ERROR. Any unlisted byte also falls back to UNSPECIFIED_ERROR.
		 */
		public static DFUCPR_RspCode fromCode(byte code) {
			for (DFUCPR_RspCode type : VALUES) {
				if (type.getCode() == code)
					return type;
			}
			return UNSPECIFIED_ERROR;
		}

		private final byte mCode;

		private DFUCPR_RspCode(int code) {
			this.mCode = (byte) code;
		}

		public byte getCode() {
			return mCode;
		}
	}

	// Response to op code and response code offsets, and response parameters offset.
	protected static final int DFUCP_RESPONSE_TO_OPCODE_OFFSET = 0;
	protected static final int DFUCP_RESPONSE_CODE_OFFSET = 1;
	protected static final int DFUCP_RESPONSE_PARAMS_OFFSET = 2;

	private final DFUCPR_RspCode rspCode;

	public DFUCPR_Packet(Type type, byte[] cmdResponse) {
		super(type);
		rspCode = DFUCPR_RspCode.fromCode(cmdResponse[DFUCP_RESPONSE_CODE_OFFSET]);
	}

	/**
	 * True only for response code 0x01. NULL, UNSPECIFIED_ERROR and every error code give false.
	 */
	public boolean successfull() {
		return rspCode == DFUCPR_RspCode.SUCCESS;
	}
}
