/*
 * Dispatches a received BLE characteristic to the matching WCCP packet decoder. create maps the
 * characteristic's op code to WCCP_OpCode, then hands the command-response bytes either to
 * WCCPR_Packet.create for responses or to WCCP_ConnectionConfirmPacket for confirm messages; any
 * other op code is logged and gives null. The op code enum also supplies the byte written first in
 * each encoded request.
 */
package com.ralrevio.connector.packets.wccp;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

/**
 * WCCP Packet
 */
public class WCCP_Packet extends Packet {

	private static final Logger L = new Logger(WCCP_Packet.class);

	public enum WCCP_OpCode {
		CONNECTION_APP_NAME(0x05),
		CONNECTION_APP_UUID(0x03),
		CONNECTION_CONFIRM(0x06),
		CONNECTION_DEVICE_NAME(0x04),
		CONNECTION_INIT(0x02),
		/** also used for unrecognized codes */
		NULL(0x00),
		RESPONSE(0x01),
		SHUTDOWN(0x07),
		SW_RESET(0x08),
		;

		private static final SparseArray<WCCP_OpCode> CODES = new SparseArray<>();

		static {
			for (WCCP_OpCode type : WCCP_OpCode.values()) {
				CODES.put(type.getCode(), type);
			}
		}

		private final byte code;

		private WCCP_OpCode(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		public static WCCP_OpCode fromCode(int code) {
			return CODES.get(code, NULL);
		}

	}

	public WCCP_Packet(Type type, long receptionTimeMsSinceRef) {
		super(type, receptionTimeMsSinceRef);
	}

	protected WCCP_Packet(Type type) {
		super(type);
	}

	public static Packet create(BTLECharacteristic characteristic) {
		Packet p = null;

		// The byte is widened with sign to the int that fromCode takes, so a value above 0x7F
		// arrives negative and maps to NULL; all defined codes are below 0x7F.
		byte op_code = characteristic.getOpCode();

		WCCP_OpCode op_code_enum = WCCP_OpCode.fromCode(op_code);

		byte[] cmdRspBytes = characteristic.getCommandResponseBytes();

		switch (op_code_enum) {
		case RESPONSE:
			p = WCCPR_Packet.create(cmdRspBytes);
			break;
		case CONNECTION_CONFIRM:
			p = new WCCP_ConnectionConfirmPacket(cmdRspBytes);
			break;
		default:
			L.e("create unrecognized op code", op_code_enum, op_code);
			break;
		}

		return p;
	}

}
