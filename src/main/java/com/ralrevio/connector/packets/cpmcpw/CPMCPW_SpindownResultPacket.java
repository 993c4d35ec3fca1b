/*
 * Decodes a spindown result payload of three 16-bit values into a time in seconds, a temperature
 * and a raw offset, exposed through BikeTrainer.SpinDownResult.
 */
package com.ralrevio.connector.packets.cpmcpw;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.packets.Packet;

/**
 * Payload: three uint16 values
 *         | time in msec  | temp in 0.01 units, offset by 300 | offset |
 */
public class CPMCPW_SpindownResultPacket extends CPMCPW_Packet implements BikeTrainer.SpinDownResult {
	
	private final float time;  // seconds
	private final float temp;
	private final int offset;

	@Override
	public int getOffset() {
		return offset;
	}

	@Override
	public float getTemp() {
		return temp;
	}

	@Override
	public float getTime() {
		return time;
	}

	public CPMCPW_SpindownResultPacket(byte[] pData) {
		super(Type.CPMCPW_SpindownResultPacket);

		int ucOffset = 0;
		
		// Java evaluates arguments left to right, so the post-increments read bytes 0 to 5 in
		// consecutive pairs. A payload shorter than six bytes throws
		// ArrayIndexOutOfBoundsException.
		int usTime   = Decode.uint16(pData[ucOffset++], pData[ucOffset++]);

		int usTemp   = Decode.uint16(pData[ucOffset++], pData[ucOffset++]);

		int usOffset = Decode.uint16(pData[ucOffset++], pData[ucOffset++]);
		
		// Milliseconds to seconds; for example 2500 becomes 2.5.
		time = (float) ((float) usTime / 1000.0);
		// Scales by 0.01 and removes the 300 offset; for example 32500 becomes 325.0 - 300 = 25.0.
		temp = (float) ((float) (usTemp / 100.0) - 300.0);
		offset = usOffset;
	}

	@Override
	public String toString() {
		return "CPMCPW_SpindownResultPacket [offset=" + offset + ", temp=" + temp + ", time=" + time + "]";
	}

}
