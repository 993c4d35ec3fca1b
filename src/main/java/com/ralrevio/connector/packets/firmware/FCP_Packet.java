package com.ralrevio.connector.packets.firmware;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_Packet;

/**
 * <P>
 * FCP : Firmware Control Packet
 * 
 *
 */
public abstract class FCP_Packet extends Packet {

	private static final Logger L = new Logger(FCP_Packet.class);
	
	/**
	 * The maximum number of bytes for a firmware packet sent across a BLE
	 * connection.
	 */
	protected final static int WF_CONTROL_POINT_MAX_PACKET_SIZE = 20;

	/**
	 * The size of the operations for firmware upload. Bootloader commands are wrapper within Wf_CP
	 * operations.
	 */
	public final static int WF_WFCP_MAX_PACKET_PAYLOAD = (WF_CONTROL_POINT_MAX_PACKET_SIZE - 2);

	/**
	 * The maximum number of bytes for a firmware packet sent across a BLE
	 * connection.
	 */
	protected final static int WF_WFCP_MAX_PACKET_SIZE = 20;

	/**
	 * Translate the characteristic in to a FCP_Packet or a FCPR_Packet if possible
	 * 
	 * @param charac the characteristic we are translating
	 * @return a valid FCP or FCPR packet if it was supported or null if not supported
	 */
	public static Packet create(BTLECharacteristic charac) {
		// Returns null when the op code is not one of the four that create_2 decodes.
		return create_2(charac);
	}

	//**********************************************************************
	// Nested Types
	//**********************************************************************
	
	public enum FCP_OpCode {
		NULL(0), 
		RESPONSE(1), 
		PACKET_RESPONSE(2), 
		INIT_DATA_TRANSFER(3), 
		DATA_BLOCK_START(4), 
		DATA_PACKET(5), 
		DATA_BLOCK_END(6),
		END_TRANSFER(7), 
		REBOOT(8), 
		ABORT_PROCEDURE(9),
		ENABLE_DEBUG(10),
		GET_BOOTLOAD_VERSION(11),
		DISABLE_DEBUG(12),
		ENABLE_JTAG(16),
		DISABLE_JTAG(17),
		READ_DEVICE_INFO(32),
		SELF_TEST_COMMAND(48),
		SELF_TEST_INFO(49),
		/**
		 * (byte) 0x80 is -128, so this entry is stored and looked up under the key -128; fromCode
		 * matches it only when given that same signed byte.
		 */
		GOTO_NORDIC_DFU_MODE(0x80);

		private final byte mCode;
		
		FCP_OpCode(int code) {
			mCode = (byte)code;
		}

		public byte getCode() {
			return mCode;
		}
		
		/**
		 * Keyed by the signed byte code. Each code must be unique, or a later constant would
		 * replace an earlier one here.
		 */
		private final static SparseArray<FCP_OpCode> VALUES = new SparseArray<FCP_OpCode>();
		static {
			for (FCP_OpCode type : values()) {
				VALUES.put(type.getCode(), type);
			}
		}
		
		/**
		 * Returns null for a byte that matches no constant.
		 */
		public static FCP_OpCode fromCode(byte code) {
			return VALUES.get(code);
		}
	}

	/**
	 * construct the packet with its type
	 * 
	 * @param type generic packet type telling us what we decoded and its payload
	 */
	protected FCP_Packet(Packet.Type type) {
		super(type);
	}
	
	public static FCP_Packet create_2(BTLECharacteristic charac) {
		FCP_Packet ps = null;
		final byte[] pData = charac.getCommandResponseBytes();
		// The op code comes from the characteristic, separately from the payload bytes passed to
		// the packet constructors.
		final FCP_OpCode code = FCP_OpCode.fromCode(charac.getOpCode());
		
		switch (code) {
		case READ_DEVICE_INFO:
			ps = new FCP_ReadDeviceInfoPacket(pData);
			break;
		case SELF_TEST_INFO:
			ps = new FCP_SelfTestInfoPacket(pData);
			break;
		case PACKET_RESPONSE:
			ps = new FCP_PacketResponsePacket(pData);
			break;
		case RESPONSE:
			// RESPONSE payloads are dispatched again by FCPR_Packet, on the op code they answer,
			// which is held in their first byte.
			ps = FCPR_Packet.create(pData);
			break;
		default:
			// Known op codes other than the four above are logged and yield null.
			L.e("create unexpected FCP op code",code);
			break;
		}
		return ps;
	}
	
}
