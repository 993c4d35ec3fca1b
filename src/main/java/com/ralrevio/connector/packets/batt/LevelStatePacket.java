/*
 * Decodes a battery level state notification into a percentage. The constructor reads one byte
 * from the Decoder and stores the result for getBatteryLevel.
 */
package com.ralrevio.connector.packets.batt;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

///////////////////////////////////////////////////////////////////////////
//  Battery level state protocol decoder
///////////////////////////////////////////////////////////////////////////
public class LevelStatePacket extends Packet {
	private final int batteryLevel;
	
	public LevelStatePacket(Decoder data) {
		super(Packet.Type.LevelStatePacket);
		
		// The level is the first byte, as in BatteryLevelPacket; any further bytes are ignored.
		// Only values 0 to 100 are kept. Anything outside that range is stored as -1, so callers
		// treat -1 as an unknown battery level.
		int level = data.uint8();
		// For example, 87 is kept and 150 becomes -1.
		if (level < 0 || level > 100 )
			level = -1;
		batteryLevel = level;		
	}
	
	public int getBatteryLevel() {
		return batteryLevel;
	}

	@Override
	public String toString() {
		return "LevelStatePacket [batteryLevel=" + batteryLevel + "]";
	}

}
