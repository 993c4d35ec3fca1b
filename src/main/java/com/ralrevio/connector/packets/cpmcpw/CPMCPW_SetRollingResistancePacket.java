/*
 * Decodes a set-rolling-resistance command payload into a coefficient. The value is read once, in
 * the constructor, and is shown only by toString.
 */
package com.ralrevio.connector.packets.cpmcpw;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;

/**
 * Payload: one uint16 value
 *         | rolling resistance coefficient in 0.0001 units |
 */
public class CPMCPW_SetRollingResistancePacket extends CPMCPW_Packet {

	/**
	 * Spans 0.0 at raw 0 to 6.5535 at raw 65535, in steps of 0.0001.
	 */
	private final float rollingResistanceCoef;

	public CPMCPW_SetRollingResistancePacket(byte[] pData) {
		super(Packet.Type.CPMCPW_SetRollingResistancePacket);

		// Both reads below use ucOffset++, and Java evaluates arguments left to right, so byte 0
		// goes first.
		int ucOffset = 0;

		// Reads two bytes, low byte first. A shorter payload throws
		// ArrayIndexOutOfBoundsException.
		int usCoef = Decode.uint16(pData[ucOffset++], pData[ucOffset++]);

		// Inverse of CPMCPWR_SetRollingResistancePacket.encodeRequest: 40 gives 0.004.
		rollingResistanceCoef = (float) ((float) usCoef / 10000.0);
	}

	@Override
	public String toString() {
		return "CPMCPW_SetRollingResistancePacket [rollingResistanceCoef=" + rollingResistanceCoef + "]";
	}

}
