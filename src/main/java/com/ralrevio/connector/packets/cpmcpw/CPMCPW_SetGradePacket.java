/*
 * Decodes a set-grade command payload into a grade between -1 and +1. The value is read once, in
 * the constructor, and is shown only by toString.
 */
package com.ralrevio.connector.packets.cpmcpw;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

/**
 * Payload: one uint16 value
 *         | grade, -1 to +1 mapped onto 0 to 65536 with 0 at 32768 |
 */
public class CPMCPW_SetGradePacket extends CPMCPW_Packet {

	/**
	 * Runs from -1.0 at raw 0, through 0.0 at raw 32768, to just under +1.0 at raw 65535.
	 */
	private final float grade;

	public CPMCPW_SetGradePacket(byte[] pData) {
		super(Packet.Type.CPMCPW_SetGradePacket);

		// Both reads use ucOffset++, and Java evaluates arguments left to right, so byte 0 is
		// passed first and byte 1 second.
		int ucOffset = 0;

		// Reads two bytes, low byte first. A shorter payload throws
		// ArrayIndexOutOfBoundsException.
		int usGrade = Decode.uint16(pData[ucOffset++], pData[ucOffset++]);

		// Inverse of CPMCPWR_SetGradePacket.encodeRequest: 34406 gives about 0.05.
		grade = (float) ((float) usGrade * 2.0 / 65536.0 - 1.0);
	}

	@Override
	public String toString() {
		return "CPMCPW_SetGradePacket [grade=" + grade + "]";
	}

}
