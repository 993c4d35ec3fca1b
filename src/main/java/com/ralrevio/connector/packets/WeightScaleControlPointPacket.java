/*
 * Marks a notification as WeightScaleControlPointPacket so it can be routed by type; the packet
 * holds no other fields.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;

/**
 * Packet from the weight scale control point. No helper consumes it, so the value is not decoded.
 */
public class WeightScaleControlPointPacket extends Packet {

	public WeightScaleControlPointPacket(BTLECharacteristic characteristic) {
		super(Packet.Type.WeightScaleControlPointPacket);
	}

}
