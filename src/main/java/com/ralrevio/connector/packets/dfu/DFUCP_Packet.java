/*
 * Turns a notification read from a BLE characteristic into a typed DFU control-point packet.
 * create_2 maps the characteristic's op code byte through DFUCP_OpCode.fromCode and picks the
 * packet class from it. A RESPONSE_CODE payload is handed on to DFUCPR_Packet.create, which
 * dispatches a second time on the op code being answered.
 */
package com.ralrevio.connector.packets.dfu;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_Packet;

public abstract class DFUCP_Packet extends Packet {

	public enum DFUCP_OpCode {
		ACTIVATE_AND_RESET(0x05), 
		EXIT_DFU(0x31), 
		HARD_RESET(0x32), 
		INIT_DFU_PARAMS(0x02), 
		NULL(0x00), 
		RECEIPT_NOTIFICATION(0x11), 
		RECEIPT_NOTIFICATION_REQUEST(0x08), 
		RECEIVE_FIRMWARE_IMAGE(0x03), 
		REPORT_RECEIVED_SIZE(0x07), 
		REQUEST_PRODUCT_ID(0x30),
		RESET_SYSTEM(0x06),
		RESPONSE_CODE(0x10), 
		START_DFU(0x01), 
		VALIDATE_FIRMWARE(0x04);

		private final static DFUCP_OpCode[] VALUES = DFUCP_OpCode.values();

		/**
		 * Scans the cached values in order. An unknown byte maps to NULL, and so does 0x00, since
		 * that is NULL's own code.
		 */
		public static DFUCP_OpCode fromCode(byte code) {
			for (DFUCP_OpCode type : VALUES) {
				if (type.getCode() == code)
					return type;
			}
			return NULL;
		}

		private final byte mCode;

		private DFUCP_OpCode(int code) {
			this.mCode = (byte) code;
		}

		public byte getCode() {
			return mCode;
		}
	}

	protected static final int DFUCP_RECEIPT_NOTIFICATION_PARAMS_OFFSET = 0; // uint32

	public static Packet create(BTLECharacteristic characteristic) {
		return create_2(characteristic);
	}

	public static DFUCP_Packet create_2(BTLECharacteristic characteristic) {
		
		DFUCP_Packet packet = null;
		
		byte[] cmdResponse = characteristic.getCommandResponseBytes();
		DFUCP_OpCode opCode = DFUCP_OpCode.fromCode(characteristic.getOpCode());
		
		switch (opCode) {
		
		case RECEIPT_NOTIFICATION:
			packet = new DFUCP_ReceiptNotificationPacket(cmdResponse);
			break;			

		case REQUEST_PRODUCT_ID:
			packet = new DFUCP_RequestProductIdPacket(cmdResponse);
			break;

		case RESPONSE_CODE:
			packet = DFUCPR_Packet.create(cmdResponse);
			break;

		// Only three op codes become packets here. NULL and every other code leave packet null, so
		// callers of create and create_2 must check for it.
		default:
			break;
		}

		return packet;
	}

	public DFUCP_Packet(Type type) {
		super(type);
	}
}
