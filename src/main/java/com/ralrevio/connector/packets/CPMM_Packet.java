package com.ralrevio.connector.packets;

import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEDescriptor;

/**
 * Cycling power measurement, 16 bit flags
 * bit 0 : Pedal Power Balance Present
 * bit 1 : Accumulated Torque Present
 * bit 2 : Wheel Revolution Data Present 
 * bit 3 : Crank Revolution Data Present
 */
public abstract class CPMM_Packet extends Packet implements CrankRevsPacket, WheelRevsPacket {
	
	/**
	 * Always returns a CPMM_Packet, chosen by create_2.
	 */
	public static Packet create(BTLECharacteristic characteristic) {
		return create_2(characteristic);
	}
	
	public CPMM_Packet(Type type) {
		super(type);
	}
	
	public CPMM_Packet(Type type, long receptionTimeMsSinceRef) {
		super(type, receptionTimeMsSinceRef);
	}

	/**
	 * A characteristic carrying a user-description descriptor is decoded as CPMMS_Packet. Any
	 * other is decoded as CPMMW_Packet.
	 */
	public static CPMM_Packet create_2(BTLECharacteristic characteristic) {
		byte[] data = characteristic.getValue();
		final boolean isSRM = characteristic.containsDescriptor(BTLEDescriptor.Type.CHARACTERISTIC_USER_DESCRIPTION);
		return isSRM ? new CPMMS_Packet(data) : new CPMMW_Packet(data);
	}
	
	/** Instantaneous power is given in watts. */
	public abstract int getInstantaneousPowerWatts();
	
	public abstract boolean isPowerBalanceKnownLeft();

	public abstract float getPedalPowerBalancePercent();

	public abstract boolean hasPedalPowerBalance();

	public abstract BikeTorque.TorqueSource getAccumulatedTorqueSource();

	public abstract int getAccumulatedTorque_1_32Nm();

	public abstract boolean hasAccumulatedTorque();

}
