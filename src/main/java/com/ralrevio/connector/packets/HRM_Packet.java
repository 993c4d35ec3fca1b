/*
 * Decodes a heart rate measurement into beats per minute, or stores a rate computed elsewhere
 * together with its reception time.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.common.codecs.Decode;

/**
 * Heart Rate Monitor Measurement Characteristic.
 */
public class HRM_Packet extends Packet {
	
	private static final int HRM_FLAG_BYTE_OFFSET = 0;
	
	private static final int HRM_HEARTRATE_OFFSET = 1;

	private final int heartrateBpm;

	public HRM_Packet(byte[] pData) {
		super(Type.HRM_Packet);
		
		final byte ucFlag = pData[HRM_FLAG_BYTE_OFFSET];

		// Bit 0 of the flag byte selects a 16-bit rate at offsets 1 and 2 instead of a single byte
		// at offset 1; the other flag bits and any later bytes are ignored.
		boolean is16bit = (ucFlag & 0x01) > 0;
		int iOffset = HRM_HEARTRATE_OFFSET;
        if (is16bit)
        {
            heartrateBpm = Decode.uint16(pData[iOffset++], pData[iOffset++]);
        }
        else
        {
            heartrateBpm = Decode.uint8(pData[iOffset++]);
        }
	}
	
	public HRM_Packet(int computedHeartrate, long receptionTimeMsSinceRef) {
		super(Type.HRM_Packet, receptionTimeMsSinceRef);
		heartrateBpm = computedHeartrate;
	}

	public int getHeartrate() {
		return heartrateBpm;
	}

	@Override
	public String toString() {
		return "HRM_Packet [heartrateBpm=" + heartrateBpm + "]";
	}
}
