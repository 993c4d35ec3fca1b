/*
 * Wraps a device name read from a BTLE characteristic as a packet, keeping the characteristic's
 * string value with leading and trailing whitespace removed by trim().
 */
package com.ralrevio.connector.packets.general;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

public class DeviceNamePacket extends Packet {
    
    private final String deviceName;
    
    public DeviceNamePacket(BTLECharacteristic btleCharacteristic) {
        super(Type.DeviceNamePacket);
        deviceName = btleCharacteristic.getValueString().trim();
    }
    
    /**
     * return device name
     * @return    String
     */
    public String getDeviceName() { return deviceName; }
 
    @Override 
    public String toString() { 
        return "DeviceNamePacket [deviceName=" + deviceName + "]"; 
    }
}
