/*
 * Builds a power state packet from a characteristic's value by passing its first byte to
 * BTLEBatteryPowerState, which gives the byte its meaning. The packet is tagged with its own
 * Packet type and exposes the decoded state.
 */
package com.ralrevio.connector.packets.batt;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.data.BTLEBatteryPowerState;
import com.ralrevio.connector.packets.Packet;

///////////////////////////////////////////////////////////////////////////
//  WF specific battery info service protocol decoder
///////////////////////////////////////////////////////////////////////////
public class PowerStatePacket extends Packet {
	private final BTLEBatteryPowerState batteryPowerState;

	public PowerStatePacket(BTLECharacteristic characteristic) {
		super(Packet.Type.PowerStatePacket);
		byte[] bytes = characteristic.getValue();
		
		// Only the first byte is read and any later bytes are ignored; an empty value array throws
		// ArrayIndexOutOfBoundsException here.
		batteryPowerState = new BTLEBatteryPowerState(bytes[0]);
	}
	
	public BTLEBatteryPowerState getBatteryPowerState() {
		return batteryPowerState;
	}

	@Override
	public String toString() {
		return "PowerStatePacket [batteryPowerState=" + batteryPowerState + "]";
	}
}
