/*
 * Decodes an incoming connection-confirm message, as dispatched by WCCP_Packet.create from the
 * characteristic's command bytes, into a connection id and a Result.
 */
package com.ralrevio.connector.packets.wccp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

public class WCCP_ConnectionConfirmPacket extends Packet {

	public enum Result {

		/** also used for unrecognized codes */
		UNKNOWN(0x00),
		SUCCESS(0x01),
		USER_REJECT(0x02),
		APP_CONNECTED(0x03),
		;

		private static final SparseArray<Result> CODES = new SparseArray<>();

		static {
			for (Result type : Result.values()) {
				CODES.put(type.getCode(), type);
			}
		}

		private final byte code;

		private Result(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		public boolean success() {
			return (this == SUCCESS);
		}

		public static Result fromCode(int code) {
			// Any code outside 0x00 to 0x03 becomes UNKNOWN, so getResult never returns null; e.g.
			// code 0x05 gives UNKNOWN, and success() is then false.
			return CODES.get(code, UNKNOWN);
		}

	}

	private final int connectionId; // 0-255
	private final Result result;

	/**
	 * @param capabilities_rsp_bytes connection id byte followed by result code byte
	 */
	public WCCP_ConnectionConfirmPacket(byte[] capabilities_rsp_bytes) {
		super(Type.WCCP_ConnectionConfirmPacket);

		int currPos = 0;

		// Bytes are read in fixed order with no length check, so an array shorter than two bytes
		// throws ArrayIndexOutOfBoundsException.
		this.connectionId = Decode.uint8(capabilities_rsp_bytes[currPos++]);
		this.result = Result.fromCode(Decode.uint8(capabilities_rsp_bytes[currPos++]));
	}

	public int getConnectionId() {
		return connectionId;
	}

	public Result getResult() {
		return result;
	}

	@Override
	public String toString() {
		return "WCCP_ConnectionConfirmPacket [connectionId=" + connectionId + ", result=" + result + "]";
	}

}
