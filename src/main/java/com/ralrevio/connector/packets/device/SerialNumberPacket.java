/*
 * Holds the serial number text from a BLE characteristic. The string is trimmed at both ends and
 * otherwise unchanged.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

public class SerialNumberPacket extends Packet {
    
    private final String serialNumber;

    public SerialNumberPacket(BTLECharacteristic characteristic) {
        super(Type.SerialNumberPacket);
        
        // Characters up to U+0020, including NUL, are cut from both ends.
        this.serialNumber = characteristic.getValueString().trim();
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String toString() {
        return "SerialNumberPacket [serialNumber=" + serialNumber + "]";
    }
}
