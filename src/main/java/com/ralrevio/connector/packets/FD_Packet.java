/*
 * Wraps the raw value of a characteristic as an untyped packet, copying the bytes on the way in
 * and on the way out so outside changes never reach the stored array.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;

import java.util.Arrays;

public class FD_Packet extends Packet {

	private final byte[] data;

	public FD_Packet(BTLECharacteristic characteristic) {
		super(Packet.Type.FD_Packet);
		byte tmp[] = characteristic.getValue();
		data = Arrays.copyOf(tmp, tmp.length);
	}

	/** Get a copy of the packet data */
	public byte[] getData() {
		return Arrays.copyOf(data, data.length);
	}

	@Override
	public String toString() {
		return "FD_Packet [data=" + Arrays.toString(data) + "]";
	}

}
