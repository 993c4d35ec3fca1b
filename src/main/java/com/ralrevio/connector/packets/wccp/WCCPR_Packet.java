/*
 * Decodes WCCP response payloads into typed response packets. create reads the echoed op code and
 * a response code, reads a connection id byte only when the code is SUCCESS, and picks the
 * subclass by op code; each subclass only stores the code and id. Op codes with no response
 * subclass give null.
 */
package com.ralrevio.connector.packets.wccp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decode;

/**
 * WCCP Response Packet
 */
public class WCCPR_Packet extends WCCP_Packet {

	/**
	 * fromCode maps every int to a constant, so rspCode in create is never null and success() can
	 * always be called on it.
	 */
	public enum WCCPR_RspCode {

		NOT_SUPPORTED(0x03),

		RESERVED(0x00),

		SUCCESS(0x01),

		UNKNOWN_OPCODE(0x02),

		/** also used for unrecognized codes */
		UNSPECIFIED_ERROR(0x04),

		;

		/**
		 * Lookup from numeric code to constant, filled once from values() when the enum class
		 * loads.
		 */
		private static final SparseArray<WCCPR_RspCode> CODES = new SparseArray<>();

		static {
			for (WCCPR_RspCode type : WCCPR_RspCode.values()) {
				CODES.put(type.getCode(), type);
			}
		}

		private final byte code;

		WCCPR_RspCode(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		public boolean success() {
			return (this == SUCCESS);
		}

		public static WCCPR_RspCode fromCode(int code) {
			return CODES.get(code, UNSPECIFIED_ERROR);
		}

	}

	private final WCCPR_RspCode rspCode;
	private final int connectionId;

	public WCCPR_Packet(Type type, WCCPR_RspCode rspCode, int connectionId) {
		super(type);
		this.rspCode = rspCode;
		this.connectionId = connectionId;
	}

	public int getConnectionId() {
		return connectionId;
	}

	public WCCPR_RspCode getRspCode() {
		return rspCode;
	}

	public static WCCPR_Packet create(byte[] multi_rsp_bytes) {

		WCCPR_Packet p = null;

		int currPos = 0;

		// 1. the op_code of request packet
		int op_code_val = Decode.uint8(multi_rsp_bytes[currPos++]);

		// 2. the rsp_code of the response, 0x01 indicates a successful response
		int rsp_code_val = Decode.uint8(multi_rsp_bytes[currPos++]);

		WCCP_OpCode opCode = WCCP_OpCode.fromCode(op_code_val);
		WCCPR_RspCode rspCode = WCCPR_RspCode.fromCode(rsp_code_val);
		// Stays -1 for any non-SUCCESS response, since only a successful response carries the id
		// byte; e.g. bytes {0x02, 0x03} give a WCCPR_ConnectionInitPacket with NOT_SUPPORTED and
		// id -1.
		int connectionId = -1;

		if (rspCode.success()) {
			// 3. the connection id, 1 byte unsigned, only present on success
			connectionId = Decode.uint8(multi_rsp_bytes[currPos++]);
		}

		switch (opCode) {
		case CONNECTION_INIT:
			p = new WCCPR_ConnectionInitPacket(rspCode, connectionId);
			break;
		case CONNECTION_CONFIRM:
			p = new WCCPR_ConnectionConfirmPacket(rspCode, connectionId);
			break;
		case CONNECTION_DEVICE_NAME:
			p = new WCCPR_ConnectionDeviceNamePacket(rspCode, connectionId);
			break;

		case CONNECTION_APP_NAME:
			p = new WCCPR_ConnectionAppNamePacket(rspCode, connectionId);
			break;

		case CONNECTION_APP_UUID:
			p = new WCCPR_ConnectionAppUuidPacket(rspCode, connectionId);
			break;

		case NULL:
		case RESPONSE:
		case SHUTDOWN:
		case SW_RESET:
			break;
		}

		return p;
	}

}
