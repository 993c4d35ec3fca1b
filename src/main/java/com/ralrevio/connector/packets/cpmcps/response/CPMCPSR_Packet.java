/*
 * Base for control point responses. It holds the decoded result code and chooses a subclass from
 * the op code being answered. create reads byte 0 as that op code and byte 1 as the result code,
 * then builds a set crank length, get crank length or sensor offset packet. Any other op code
 * gives null. Subclasses read their parameters only when success() holds.
 */
package com.ralrevio.connector.packets.cpmcps.response;

import android.util.SparseArray;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcps.CPMCPS_Packet;

public class CPMCPSR_Packet extends CPMCPS_Packet {

	private final CPMCPSR_RspCode rspCode;

	public static enum CPMCPSR_RspCode {
		INVALID_PARAMETER(3), NULL(0), OPCODE_NOT_SUPPORTED(2), OPERATION_FAILED(4), SUCCESS(1), WF_CALIBRATION_ERROR(5);
		private static SparseArray<CPMCPSR_RspCode> CODES = new SparseArray<CPMCPSR_RspCode>();
		private final byte mCode;

		private CPMCPSR_RspCode(int code) {
			mCode = (byte) code;
		}

		public byte getCode() {
			return mCode;
		}

		/**
		 * The byte widens to int for the lookup, and unknown codes such as 7 map to NULL rather
		 * than null.
		 */
		public static CPMCPSR_RspCode fromCode(byte code) {
			CPMCPSR_RspCode opCode = CODES.get(code);
			if (opCode == null)
				opCode = NULL;
			return opCode;
		}

		static {
			for (CPMCPSR_RspCode type : values()) {
				CODES.put(type.getCode(), type);
			}
		}
	}

	public boolean success() {
		return (rspCode == CPMCPSR_RspCode.SUCCESS);
	}

	public CPMCPSR_RspCode getRspCode() {
		return rspCode;
	}

	public CPMCPSR_Packet(Packet.Type type, CPMCPSR_RspCode rspCode) {
		super(type);
		this.rspCode = rspCode;
	}

	public static CPMCPSR_Packet create(byte[] pData) {
		int offset = 0;
		// pData must hold at least two bytes, or these reads throw.
		byte innerOpCodeByte = pData[offset++];
		byte responseCode = pData[offset++];
		CPMCPS_OpCode innerOpCode = CPMCPS_OpCode.fromCode(innerOpCodeByte);
		CPMCPSR_RspCode rspCode = CPMCPSR_RspCode.fromCode(responseCode);
		CPMCPSR_Packet packet = null;
		switch (innerOpCode) {
		case SET_CRANK_LENGTH:
			packet = new CPMCPSR_SetCrankLengthPacket(rspCode);
			break;
		case REQUEST_CRANK_LENGTH:
			packet = new CPMCPSR_GetCrankLengthPacket(rspCode, pData);
			break;
		case START_SENSOR_OFFSET_COMPENSATION:
			packet = new CPMCPSR_StartSensorOffsetPacket(rspCode, pData);
			break;
		// Answers to other op codes, such as REQUEST_CHAIN_LENGTH, have no subclass and yield
		// null.
		default:
			break;
		}
		return packet;
	}
}
