/*
 * Identifies EFCP packets by their leading type byte and delegates parsing to the event or
 * response packet factories. The nested enums map one-byte op codes and type codes to constants,
 * using lookup tables that are filled once when each enum is initialized.
 */
package com.ralrevio.connector.packets.efcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class EFCP_Packet extends Packet {

	private static final String TAG = "EFCP_Packet";
	
	private static final Logger L = new Logger(TAG);
	
	public enum EFCP_OpCode {
		GetUserProfile 					(1),
		SetUserProfile 					(2),
		
		GetGoals 						(11),
		SetGoals 						(12),
		
		GetMobileAlertsPreference		(21),
		SetMobileAlertsPreference		(22),
		
		GetAlarms 						(31),
		SetAlarms 						(32),
		
		BeginFileListDownload 			(41),
		BeginFileDownload 				(42),
		
		DeleteFile 						(51),
		
		GetDistanceMeasurementSystem	(61),
		SetDistanceMeasurementSystem	(62),
		
		AbortOperation 					((byte) 0xfc),; // 252 
		
		private final byte code;
		
		EFCP_OpCode(int code) {
			// Values above 127 are stored as negative bytes; for example, 252 becomes -4.
			this.code = (byte) code;
		}
		public byte getCode() {
			return code;
		}
		
		
		private static final SparseArray<EFCP_OpCode> VALUES = new SparseArray<EFCP_OpCode>();
		static {
			final EFCP_OpCode[] types = values();
			// Keys are the sign-extended byte, and fromCode widens its argument the same way, so
			// 0xfc still finds AbortOperation.
			for(EFCP_OpCode type: types)
				VALUES.put(type.getCode(), type);
		}
		public static EFCP_OpCode fromCode(byte code) {
			// Returns null for a code that is not in the table.
			return VALUES.get(code);
		}
	}
	
	public enum EFCP_TypeCode {
		
		EventPacket(253),
		ResponsePacket(254);

		private final byte code;
		
		private EFCP_TypeCode(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}
		
		
		private static final SparseArray<EFCP_TypeCode> VALUES = new SparseArray<EFCP_TypeCode>();
		static {
			final EFCP_TypeCode[] types = values();
			for(EFCP_TypeCode type: types)
				VALUES.put(type.getCode(), type);
		}
		public static EFCP_TypeCode fromCode(byte code) {
			return VALUES.get(code);
		}
	}
	
	protected EFCP_Packet(Type type) {
		super(type);
	}
	
	/**
	 * Consumes the type byte, then hands the same decoder to the subtype factory, which reads the
	 * rest. Returns null after logging when the type byte is unknown.
	 */
	public static EFCP_Packet create(com.ralrevio.common.codecs.Decoder decoder) {
		byte typeCodeByte = (byte)decoder.uint8();
		EFCP_TypeCode typeCode = EFCP_TypeCode.fromCode(typeCodeByte);
		
		EFCP_Packet packet = null;
		
		if (typeCode == null) {
			L.e("create invalid type code", typeCodeByte);
		} else {
			switch (typeCode) {
			case EventPacket:
				packet = EFCPE_Packet.create(decoder);
				break;
			case ResponsePacket:
				packet = EFCPR_Packet.create(decoder);
				break;
			// Cannot be reached while the enum has only these two constants.
			default:
				throw new AssertionError("Unexpected type code " + typeCode);
			}
		}
		return packet;
	}
}
